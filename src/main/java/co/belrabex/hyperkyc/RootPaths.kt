package co.belrabex.hyperkyc

/**
 * Where an su binary is usually installed, the mount points that are read-only on a stock device,
 * and the packages of common root managers and root-hiding tools.
 */
object RootPaths {
    val SUPATHS: List<String> = listOf(
        "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/bin/su", "/system/bin/.ext/su", "/system/sd/xbin/su", "/system/xbin/su",
        "/system/usr/we-need-root/su", "/cache/su", "/data/su", "/dev/su"
    )
    val MOUNTPOINTS: List<String> = listOf(
        "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc"
    )
    val ROOTAPPS: List<String> = listOf(
        "com.noshufou.android.su", "com.noshufou.android.su.elite", "eu.chainfire.supersu",
        "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su", "com.topjohnwu.magisk"
    )
    val ROOTAPPS_EXTRA: List<String> = listOf(
        "com.kingroot.kinguser", "com.kingo.root", "com.smedialink.oneclickroot", "com.zhiqupk.root.global",
        "com.alephzain.framaroot"
    )
    val ROOTAPPS_MORE: List<String> = listOf(
        "com.devadvance.rootcloak", "com.devadvance.rootcloakplus", "de.robv.android.xposed.installer",
        "com.saurik.substrate", "com.zachspong.temprootremovejb", "com.amphoras.hidemyroot",
        "com.formyhm.hideroot"
    )
}
