package co.belrabex.hyperkyc

import java.io.File

/** Device checks reported with the selfie: ARM translation on x86 and emulator files. */
internal object EmulatorDetector {
    fun hasHoudini(): Boolean =
        listOf("/system/lib/libhoudini.so", "/system/lib64/libhoudini.so").any { File(it).exists() }

    fun hasEmulatorFiles(): Boolean =
        listOf(
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "/system/lib/libc_malloc_debug_qemu.so",
            "/sys/qemu_trace",
            "/system/bin/qemu-props",
        ).any { File(it).exists() }
}
