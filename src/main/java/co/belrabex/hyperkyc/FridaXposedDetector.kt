/*
 * Reports whether Frida or Xposed-style hooking appears present by OR-ing probes of the process
 * list, this process's memory maps, local TCP ports, a loadable Xposed class and installer
 * directories. Each probe runs inside safe, so a failure counts as not found, and evaluation stops
 * at the first positive.
 */
package co.belrabex.hyperkyc

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket

object FridaXposedDetector {
    @JvmStatic
    fun isFridaOrXposedPresent(): Boolean =
        psHasFridaServer() ||
        fridaInMaps() ||
        portOpen(27042) ||
        tcpPorts().any { authOk(it) } ||
        fridaLibraryInMaps() ||
        xposedClassPresent() ||
        xposedInMaps() ||
        installerFilesPresent()

    /**
     * Catches every Throwable, not only exceptions, and returns default in its place.
     */
    private inline fun <T> safe(default: T, block: () -> T): T =
        try { block() } catch (_: Throwable) { default }

    private fun psHasFridaServer(): Boolean = safe(false) {
        val proc = Runtime.getRuntime().exec("ps")
        BufferedReader(InputStreamReader(proc.inputStream)).useLines { lines ->
            lines.any { it.lowercase().contains("frida-server") }
        }
    }

    private fun mapsAny(predicate: (String) -> Boolean): Boolean = safe(false) {
        File("/proc/self/maps")
            .bufferedReader()
            .useLines { lines -> lines.any(predicate) }
    }

    private fun fridaInMaps(): Boolean =
        mapsAny { it.lowercase().contains("frida") }

    /**
     * Only a connect that succeeds within 2000 ms reaches true; refused or timed-out attempts
     * throw and become false.
     */
    private fun portOpen(port: Int): Boolean = safe(false) {
        Socket().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", port), 2000)
            true
        }
    }

    /**
     * The second column of each row is a hex address:port pair, e.g. 0100007F:69A2 yields 0x69A2 =
     * 27042; rows that don't split into two parts or parse as hex are dropped.
     */
    private fun tcpPorts(): List<Int> = safe(emptyList()) {
        File("/proc/net/tcp").bufferedReader().useLines { lines ->
            lines.drop(1) // skip header
                .mapNotNull { line ->
                    line.trim()
                        .split("\\s+".toRegex())
                        .getOrNull(1)
                        ?.split(":")
                        ?.takeIf { parts -> parts.size == 2 }
                        ?.get(1)
                        ?.toIntOrNull(16)
                }
                .toList()
        }
    }

    /**
     * Each port found in /proc/net/tcp gets this probe; a reply containing OK counts as positive,
     * and soTimeout caps the read at 1000 ms.
     */
    private fun authOk(port: Int): Boolean = safe(false) {
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 1000
            // The output stream is not closed on its own, as that would close the socket before the reply is read
            val out = s.getOutputStream()
            out.write("AUTH ANONYMOUS\r\n".toByteArray())
            out.flush()
            val buf = ByteArray(1024)
            val len = s.getInputStream().read(buf)
            len > 0 && String(buf, 0, len).contains("OK")
        }
    }

    private fun fridaLibraryInMaps(): Boolean =
        mapsAny { it.contains("LIBFRIDA") || it.lowercase().contains("frida") }

    private fun xposedClassPresent(): Boolean =
        safe(false) {
            // Class.forName throws when the class can't be loaded, which safe turns into false.
            Class.forName("de.robv.android.xposed.XposedBridge")
            true
        }

    private fun xposedInMaps(): Boolean = mapsAny {
        val s = it.lowercase()
        s.contains("xposed") || s.contains("lsposed")
    }

    private fun installerFilesPresent(): Boolean = safe(false) {
        // Only directory existence is checked; a missing or inaccessible path gives false.
        File("/data/data/de.robv.android.xposed.installer/").exists() ||
                File("/data/data/com.lsposed.manager/").exists()
    }
}
