/*
 * Gathers device, network, locale, battery, memory, display and OS facts from Android platform
 * APIs into nested string-keyed HashMaps. collectSystemInfo fills a caller-supplied map: it takes
 * getNetworkInfo's map, adds carrier and VPN fields, then stores it with the locale, battery,
 * memory, display and OS maps under fixed keys. getDeviceInfo wraps getBuildInfo's map with
 * bootloader, fingerprint, serial and installed package names. Many fields are computed inside
 * runCatching, so a failing API yields null for that key instead of aborting. The helpers share no
 * state and can be called in any order, and hasHoudiniLibrary and hasQemuArtifacts report whether
 * any path from a fixed list exists.
 */
package co.belrabex.hyperkyc

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import co.belrabex.hyperlogger.HyperLogger
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Writes six nested maps into additionalMetadata, replacing any earlier values under the same
 * keys. The network map is extended before it is stored, so getNetworkInfo's own fields sit beside
 * carrierName and isVpnActive.
 */
fun collectSystemInfo(context: Context, additionalMetadata: HashMap<String, Any>) {
    val networkInfo = getNetworkInfo(context)
    // A hard cast, not as?, so a null telephony service throws out of this function instead of
    // being skipped.
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Get cellular carrier name
    val carrierName = telephonyManager.simOperatorName
    // A null operator name becomes "unknown"; any non-null value, whatever it holds, is stored
    // unchanged.
    networkInfo["carrierName"] = carrierName ?: "unknown"

    // Check for active VPN connection
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var isVpnActive = false

    // Every known network is scanned, not only the active one, so a VPN counts even when another
    // transport is the default.
    val networks = connectivityManager.allNetworks
    for (network in networks) {
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // getNetworkCapabilities can return null for a network that has just gone away; the ==
        // true comparison treats that as no VPN.
        if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) {
            isVpnActive = true
            break
        }
    }
    networkInfo["isVpnActive"] = isVpnActive

    additionalMetadata["networkInfo"] = networkInfo
    additionalMetadata["additionalInfo"] = getLocaleInfo(context)
    additionalMetadata["batteryInfo"] = getBatteryInfo(context)
    additionalMetadata["memoryInfo"] = getMemoryInfo(context)
    additionalMetadata["displayInfo"] = getDisplayInfo(context)
    additionalMetadata["osInfo"] = getOsInfo(context)
}

/**
 * Returns a one-entry map whose "deviceInfo" value is the build map plus the extra fields added
 * here.
 */
fun getDeviceInfo(context: Context): HashMap<String, Any?> {
    val outJSON = HashMap<String, Any?>()

    val deviceInfoJSON = getBuildInfo(context)
    deviceInfoJSON["bootLoaderVersion"] = Build.BOOTLOADER
    deviceInfoJSON["deviceFingerprint"] = Build.FINGERPRINT
    // Only SecurityException is caught, so the serial falls back to "unknown" when the caller
    // lacks permission; other exceptions propagate.
    deviceInfoJSON["serialNumber"] = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Build.getSerial()
        } else {
            @Suppress("DEPRECATION")
            Build.SERIAL
        }
    } catch (e: SecurityException) {
        "unknown" // Permission denied → return placeholder
    }

    val packageManager = context.packageManager
    // API 33 added the flags-object overload, and older releases use the int overload. On Android
    // 11 and later, package visibility rules decide which packages the system returns.
    val installedApps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getInstalledApplications(
            PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
        )
    } else {
        @Suppress("DEPRECATION")
        packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
    }

    // Only package names are kept, so the metadata requested with GET_META_DATA is discarded.
    deviceInfoJSON["installedApps"] = installedApps.map { it.packageName }

    outJSON["deviceInfo"] = deviceInfoJSON
    return outJSON
}

fun getBuildInfo(context: Context): HashMap<String, Any?> {
    val outJSON = HashMap<String, Any?>()

    // Reads the user-visible device name setting; it may be null where the setting is absent.
    outJSON["name"] = Settings.Global.getString(context.contentResolver, "device_name")

    var model = Build.MODEL
    outJSON["model"] = model
    // Family is the first space-separated token of the model. For "Pixel 7 Pro" the split gives
    // ["Pixel","7","Pro"], indexOfLast is 2, the sublist is all three, and the family is "Pixel".
    // An empty model splits to [""], indexOfLast is -1, the sublist is empty, and the family is
    // null.
    val splitList = model?.split(" ")
    outJSON["family"] = splitList?.subList(0, splitList.indexOfLast { it.isNotEmpty() } + 1)?.firstOrNull()

    // The supported ABIs list is ordered by preference, so element 0 becomes "arch". Before
    // Lollipop the two legacy CPU_ABI fields are used instead.
    val archs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Build.SUPPORTED_ABIS.toMutableList()
    } else {
        listOf(Build.CPU_ABI, Build.CPU_ABI2)
    }
    outJSON["archs"] = archs
    outJSON["arch"] = archs.getOrNull(0)
    outJSON["manufacturer"] = Build.MANUFACTURER
    outJSON["brand"] = Build.BRAND
    outJSON["modelId"] = Build.ID

    // The heuristics are ORed, so a single match marks a simulator. Any exception while reading a
    // Build field makes runCatching return null, so "simulator" can be null as well as true or
    // false.
    var isSim = runCatching {
        val buildChecks = (
                (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
                (Build.FINGERPRINT.startsWith("generic")) ||
                (Build.FINGERPRINT.startsWith("unknown")) ||
                (Build.HARDWARE.contains("goldfish")) ||                         // Common emulators
                (Build.HARDWARE.contains("ranchu")) ||
                (Build.MODEL.contains("google_sdk")) ||
                (Build.MODEL.contains("Emulator")) ||
                (Build.MODEL.contains("Android SDK built for x86")) ||
                (Build.MANUFACTURER.contains("Genymotion")) ||
                (Build.PRODUCT.contains("sdk_google")) ||
                (Build.PRODUCT.contains("google_sdk")) ||
                (Build.PRODUCT.contains("sdk")) ||
                (Build.PRODUCT.contains("sdk_x86")) ||
                (Build.PRODUCT.contains("vbox86p")) ||
                (Build.PRODUCT.contains("emulator")) ||
                (Build.PRODUCT.contains("simulator"))
        )

            buildChecks
    }.getOrNull()

    outJSON["simulator"] = isSim

    return outJSON
}

fun getLocaleInfo(context: Context): HashMap<String, Any?> {
    val outJSON = HashMap<String, Any?>()
    // Calendar.getInstance(locale) still uses the JVM default time zone, so each branch yields the
    // device's default zone id; the locale only affects calendar conventions.
    val timezone = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        val locale = context.resources.configuration.locales
        if (!locale.isEmpty) {
            Calendar.getInstance(locale[0]).timeZone
        } else {
            Calendar.getInstance().timeZone
        }
    } else {
        Calendar.getInstance().timeZone
    }
    outJSON["timezone"] = timezone?.id
    // displayName is rendered in the default locale, so an English US device reports "English
    // (United States)".
    outJSON["language"] = Locale.getDefault().displayName
    // Orientations other than landscape or portrait, such as undefined, map to null.
    outJSON["orientation"] = runCatching {
        when (context.resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> "landscape"
            Configuration.ORIENTATION_PORTRAIT -> "portrait"
            else -> null
        }
    }.getOrNull()

    outJSON["bootTime"] = runCatching {
        // Boot time is the wall clock minus time since boot. At 1,000,000,000 ms with 3,600,000 ms
        // elapsed, the result is 996,400,000 ms as a java.util.Date. The UTC zone does not change
        // that instant.
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime() }.time
    }.getOrNull()

    return outJSON
}

fun getBatteryInfo(context: Context): HashMap<String, Any?> {
    val outJSON = HashMap<String, Any?>()
    outJSON["level"] = runCatching {
        // With a null receiver this registers nothing and returns the last sticky battery
        // broadcast, or null if none exists. Each of the three fields re-reads that broadcast on
        // its own.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Normalizes to a percentage: level 45 on scale 100 gives 45.0, and level 90 on scale 200
        // also gives 45.0. A missing extra gives null.
        if (level == -1 || scale == -1) null else level / scale.toFloat() * 100.0f
    }.getOrNull()

    outJSON["charging"] = runCatching {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        // Only AC and USB plug types count as charging; any other plug value, or a missing extra,
        // yields false.
        plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
    }.getOrNull()

    outJSON["temperature"] = runCatching {
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val temp = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1
        // The extra is in tenths of a degree Celsius, so 312 becomes 31.2.
        if (temp == -1) null else temp / 10.0f
    }.getOrNull()

    return outJSON
}

fun getMemoryInfo(context: Context): HashMap<String, Any?> {
    // When the activity service is missing, the safe call skips getMemoryInfo and the unfilled
    // MemoryInfo is returned. totalMem and availMem then stay 0 rather than null.
    val memoryInfo = runCatching {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
        info
    }.getOrNull()
    val outJSON = HashMap<String, Any?>()
    // lowMemory falls back to false only when building MemoryInfo itself throws.
    outJSON["lowMemory"] = memoryInfo?.lowMemory ?: false // Set default value to false
    outJSON["memorySizeBytes"] = memoryInfo?.totalMem
    outJSON["freeMemoryBytes"] = memoryInfo?.availMem
    // Total storage is block size times block count for the volume holding the app's external
    // files directory. 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000. A null
    // directory makes StatFs throw, so the value becomes null.
    outJSON["storageSizeBytes"] = runCatching {
        val path = context.getExternalFilesDir(null)?.path
        val fs = StatFs(path)
        fs.blockSizeLong * fs.blockCountLong
    }.getOrNull()

    outJSON["freeStorageBytes"] = runCatching {
        val message = "${context}ff6125063503ef56b9203f6111ef873bb0368eb9ed317fa48d90b41cba378d6c"
        // Tag is the calling class's simple name, capped at 23 chars on older platforms
        var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
            ?: context.javaClass.canonicalName ?: "N/A"
        val tagMatcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (tagMatcher.find()) {
            tag = tagMatcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        HyperLogger.getInstance().log(HyperLogger.Level.DEBUG, "$tag - $message ")

        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var localTag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
                    ?: context.javaClass.canonicalName ?: "N/A"
                val localMatcher = ClassNamePatterns.anonymousClass.matcher(localTag)
                if (localMatcher.find()) {
                    localTag = localMatcher.replaceAll("")
                }
                if (localTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    localTag = localTag.substring(0, 23)
                }
                // Local log output itself is not emitted; only its tag and message are built
                context.toString()
            }
        }

        // Free storage counts only blocks available to the app, so it can be below the raw free
        // space. 4096 times 250,000 gives 1,024,000,000.
        val path = context.getExternalFilesDir(null)?.path
        val fs = StatFs(path)
        fs.availableBlocksLong * fs.blockSizeLong
    }.getOrNull()

    return outJSON
}

/**
 * Builds connection type, downstream speed, signal strength and an online flag, each from a
 * freshly fetched ConnectivityManager.
 */
fun getNetworkInfo(context: Context): HashMap<String, Any?> {
    val outJSON = HashMap<String, Any?>()
    outJSON["connectionType"] = runCatching {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The !! throws when there is no active network, and runCatching turns that into a
            // null connection type.
            val networkCapability =
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)!!
            // Checks are ordered, so a network with both Wi-Fi and cellular transports reports
            // "wifi".
            when {
                networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                networkCapability.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> null
            }
        } else {
            when (@Suppress("DEPRECATION") connectivityManager.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> "wifi"
                ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                ConnectivityManager.TYPE_MOBILE -> "cellular"
                else -> null
            }
        }
    }.getOrNull()

    outJSON["connectionSpeed"] = runCatching {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val networkCapability =
            connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
        val networkSpeed = networkCapability?.linkDownstreamBandwidthKbps
        // Converts kbps to Mbps: 25,000 becomes 25.0. Zero or negative estimates are treated as
        // unknown.
        if (networkSpeed == null || networkSpeed <= 0) null else networkSpeed / 1000.0 // Mbps
    }.getOrNull()

    outJSON["signalStrengthDbm"] = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val networkCapability =
                connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            // Int.MIN_VALUE is the framework's unspecified-strength marker and is reported as
            // null.
            networkCapability?.signalStrength?.takeIf { it != Int.MIN_VALUE }
        } else null
    }.getOrNull()

    // Unlike the other fields this block has no runCatching, so an exception here propagates to
    // the caller. A missing manager or missing capabilities give false.
    outJSON["online"] = run {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager == null) false
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val networkCapability =
                connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
            networkCapability?.let {
                // Bluetooth tethering counts as online here, while VPN or other transports alone
                // do not.
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || it.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
            } ?: false
        } else {
            @Suppress("DEPRECATION") connectivityManager.activeNetworkInfo?.isConnected == true
        }
    }

    return outJSON
}

fun getDisplayInfo(context: Context): HashMap<String, Any?> {
    val outJSON = HashMap<String, Any?>()
    val display = context.resources.displayMetrics
    outJSON["screenDensity"] = display.density
    outJSON["screenDpi"] = display.densityDpi
    outJSON["heightPixels"] = display.heightPixels
    outJSON["widthPixels"] = display.widthPixels
    outJSON["screenResolution"] = "${display.heightPixels}x${display.widthPixels}"
    return outJSON
}


fun getOsInfo(context: Context): HashMap<String, Any?> {
    val outJSON = HashMap<String, Any?>()
    outJSON["name"] = "Android"
    outJSON["version"] = Build.VERSION.RELEASE
    outJSON["build"] = Build.DISPLAY
    // os.version serves as the fallback kernel string.
    val linuxVersion = System.getProperty("os.version")
    val procFile = File("/proc/version")
    // Prefer /proc/version; fall back to os.version when it cannot be read
    outJSON["kernelVersion"] = if (procFile.canRead()) {
        // getOrDefault applies only when reading throws; an empty file yields a null readLine, so
        // the stored value is null.
        runCatching { BufferedReader(FileReader(procFile)).use { it.readLine() } }.getOrDefault(linuxVersion)
    } else {
        linuxVersion
    }

    // The detector instance is used only to reach its context; the root path and package lists
    // come from its companion constants.
    val rootDetector = RootDetector(context)
    // Runs cheap checks first and returns true at the first hit: test-keys build tags, known su
    // file paths, a which lookup, then known root packages. False is returned only when all four
    // checks miss.
    outJSON["rooted"] = run rooted@{
        if (Build.TAGS?.contains("test-keys") == true) return@rooted true

        for (path in RootDetector.ROOT_FILE_PATHS) {
            // Each path is checked alone, so a SecurityException on one path does not stop the
            // loop.
            runCatching {
                if (File(path).exists()) return@rooted true
            }
        }

        // Ask the shell whether an "su" binary is on the path
        var process: Process? = null
        try {
            // Any output line from which means su was found on the path. If which itself is
            // missing, exec throws and the check is skipped.
            process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            val found = BufferedReader(InputStreamReader(process.inputStream, RootDetector.CHARSET)).use {
                it.readLine() != null
            }
            if (found) return@rooted true
        } catch (e: Exception) {
            // Treated as not rooted by this check
        } finally {
            // Destroying the process in finally releases it even when reading fails or the check
            // returns early.
            process?.destroy()
        }

        val packageManager = rootDetector.context.packageManager
        if (packageManager != null) {
            for (packageName in RootDetector.ROOT_PACKAGES) {
                try {
                    // getPackageInfo succeeding means the package is installed;
                    // NameNotFoundException moves on to the next name.
                    packageManager.getPackageInfo(packageName, 0)
                    return@rooted true
                } catch (e: PackageManager.NameNotFoundException) {
                    // Not installed
                }
            }
        }
        false
    }
    return outJSON
}

fun hasHoudiniLibrary(): Boolean {
    // True if any listed path exists; a thrown exception, such as a SecurityException, gives
    // false.
    return runCatching {
        // Check for Houdini library in common locations
        listOf(
            "/system/lib/libhoudini.so",
            "/system/lib64/libhoudini.so",
            "/system/lib/arm/libhoudini.so",
            "/system/lib64/arm64/libhoudini.so",
            "/vendor/lib/libhoudini.so",
            "/vendor/lib64/libhoudini.so",
            "/system/bin/houdini"
        ).any { File(it).exists() }
    }.getOrDefault(false)
}

fun hasQemuArtifacts(): Boolean {
    // any stops at the first existing path. Catching Throwable makes every failure, including
    // errors, report false.
    return try {
        listOf(
            "/dev/qemu_pipe",
            "/dev/socket/qemud",
            "/system/bin/qemu-props",
            "/system/lib/libqemu_common.so",
            "/system/lib/libqemu_pipe.so",
            "/system/lib/libgoldfish-qemu.so",
            "/system/lib64/libqemu_common.so",
            "/system/lib64/libqemu_pipe.so",
            "/fstab.goldfish",
            "/init.goldfish.rc",
            "/init.ranchu.rc",
            "/sys/qemu_trace",

            // Genymotion specific paths
            "/system/bin/genymotion",
            "/system/bin/geny_base",

            "/system/bin/androVM-prop",
            "/system/bin/androVM-vbox-sf",     // VirtualBox shared folders

            // BlueStacks emulator artifacts
            "/system/lib/egl/libGLES_bst.so",               // BlueStacks GL driver
            "/system/lib/egl/libGLES_bst3.so",              // BlueStacks GL driver alternate
            "/system/lib/egl/libGLES_bst2.so",              // BlueStacks GL driver second variant
            "/ueventd.bluestacks.rc",                       // BlueStacks init

            // LDPlayer
            "/system/lib/libldutils.so",
            "/system/lib64/libldutils.so",
            "/system/bin/ldinit",
            "/system/bin/ldplayer",
            "/system/lib/libldplayer.so",

            // MEmu Player
            "/system/bin/memu-prop",
            "/system/lib/libmemu.so",
            "/system/lib64/libmemu.so",
            "/system/bin/memud",
            "/system/bin/memuheadless",

            "/system/bin/nemu-prop",
            "/system/lib/libnemu.so",
            "/system/lib64/libnemu.so",
            "/system/bin/nemuheadless",
            "/system/bin/nemud",

            // NoxPlayer
            "/system/bin/nox-prop",
            "/system/lib/libnoxd.so",
            "/system/lib64/libnoxd.so",
            "/system/bin/noxd",
            "/system/lib/libnoxspeedup.so",
            "/system/lib64/libnoxspeedup.so",

            "/.genymobile"

        ).any { File(it).exists() }
    } catch (e: Throwable) {
        false
    }
}
