package co.belrabex.hyperkyc

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * Returns at the first positive check, so cheap property and file checks run before any process is
 * spawned. A failure inside a check counts as not rooted.
 */
fun isRooted(context: Context): Boolean {
    // test-keys 태그 검사
    val buildTags = Build.TAGS
    if (buildTags != null && buildTags.contains("test-keys")) {
        return true
    }

    // su 경로 존재 확인
    if (RootPaths.SUPATHS.any { File(it).exists() }) return true

    // mount 에서 검사 대상 마운트 지점이 RW 인지 확인
    var isRW = false
    runCatching {
        val mountLines = readMountLines() ?: return@runCatching

        val sdkVersion = Build.VERSION.SDK_INT
        for (line in mountLines) {
            val args = line.split(" ").toTypedArray()
            // From API 24 a line reads like "/dev/block/dm-0 on /system type ext4 (rw,seclabel)":
            // mount point at index 2, options "(rw,seclabel)" at index 5. Shorter lines are
            // skipped.
            val minArgs = if (sdkVersion > 23) 6 else 4
            if (args.size < minArgs) continue

            // API 24+ 에서는 인덱스 변경
            val mountPoint = if (sdkVersion > 23) args[2] else args[1]
            val options = if (sdkVersion > 23) args[5] else args[3]

            for (pathToCheck in RootPaths.MOUNTPOINTS) {
                if (mountPoint.equals(pathToCheck, ignoreCase = true)) {
                    // API 24+ 에서는 옵션 목록이 괄호로 감싸져 있으므로 strip
                    val optsClean = if (sdkVersion > 23)
                        options.replace("(", "").replace(")", "")
                    else
                        options
                    for (opt in optsClean.split(",")) {
                        if (opt.equals("rw", ignoreCase = true)) {
                            // Any matched mount point carrying an "rw" option marks the device
                            // rooted.
                            isRW = true
                            break
                        }
                    }
                }
            }
        }
    }
    if (isRW) return true

    // `which su` 명령 실행
    val suFound = runCatching {
        val proc = Runtime.getRuntime().exec(arrayOf("which", "su"))
        BufferedReader(InputStreamReader(proc.inputStream)).use {
            val line = it.readLine()
            // Only the first output line matters; the process is stopped once it is read.
            proc.destroy()
            line != null && line.isNotBlank()
        }
    }.getOrDefault(false)
    if (suFound) return true

    // 루트 핵심 패키지 리스트 체크
    val pm = context.packageManager
    val allPkgs = RootPaths.ROOTAPPS + RootPaths.ROOTAPPS_EXTRA + RootPaths.ROOTAPPS_MORE
    for (pkg in allPkgs) {
        // getPackageInfo throws for a package that is not installed, so success means installed.
        if (runCatching {
                pm.getPackageInfo(pkg, PackageManager.GET_META_DATA)
            }.isSuccess
        ) {
            return true
        }
    }

    // ro.secure / ro.debuggable 시스템 프로퍼티 검사
    val propsRoot = runCatching {
        val secure = readProp("getprop ro.secure")
        val debuggable = readProp("getprop ro.debuggable")
        // A missing line reads as "", which matches neither value.
        secure.trim() == "0" || debuggable.trim() == "1"
    }.getOrDefault(false)
    if (propsRoot) return true

    return false
}

// `mount` 출력의 비어 있지 않은 줄들, 실패 시 null
fun readMountLines(): Array<String>? = runCatching {
    val proc = Runtime.getRuntime().exec("mount")
    val text = proc.inputStream.bufferedReader().use { it.readText() }
    text.split("\n")
        .filter { it.isNotEmpty() }
        .toTypedArray()
}.getOrNull()

// 명령 출력의 첫 줄, 없으면 빈 문자열
private fun readProp(command: String): String {
    val proc = Runtime.getRuntime().exec(command)
    return proc.inputStream.bufferedReader().use { it.readLine() ?: "" }
        .also { proc.destroy() }
}

/**
 * The root checks getOsInfo runs with a context: the su binary paths and root-manager packages
 * from RootPaths, and the charset the shell output is read in.
 */
class RootDetector(val context: Context) {
    companion object {
        val ROOT_FILE_PATHS: List<String> = RootPaths.SUPATHS
        val ROOT_PACKAGES: List<String> = RootPaths.ROOTAPPS + RootPaths.ROOTAPPS_EXTRA + RootPaths.ROOTAPPS_MORE
        val CHARSET: java.nio.charset.Charset = Charsets.UTF_8
    }
}
