package co.belrabex.hyperkyc

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.os.Build
import android.util.Base64
import android.webkit.MimeTypeMap
import co.belrabex.hyperkyc.core.models.RemoteConfig
import co.belrabex.hyperkyc.webCore.ui.WebCoreVersionPatterns
import co.belrabex.hyperlogger.HyperLogger
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Volatile so that a version cached by one thread is seen by others. Concurrent first calls may
 * each resolve and store the same value.
 */
@JvmField
@Volatile
var webCoreVersion: String? = null

/**
 * Builds the log tag from the class of the resolved stack frame,
 * falling back to the receiver's class name.
 */
private inline fun Any?.logTag(): String {
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
        ?.className?.substringAfterLast('.')
        ?: this?.javaClass?.canonicalName
        ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) tag = matcher.replaceAll("")
    // Android releases before API 26 reject log tags longer than 23 characters.
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag = tag.substring(0, 23)
    return tag
}

/**
 * Package name of the running application, or an empty string when it cannot be resolved.
 */
private fun appPackageName(): String = runCatching {
    // AppGlobals is reached by reflection. Any failure yields "", so the package check below fails
    // and local logging stays off.
    val app = Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null)
    (app as Application).packageName
}.getOrDefault("")

private inline fun Any?.logDebug(message: String?) {
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    MessageLogUtil.logMessage(
        builder.append(logTag()).append(" - "), message ?: "null ", " ", logger, HyperLogger.Level.DEBUG
    )
    // Local logging gate; the tag is resolved but not used further.
    if (!FeatureFlags.lazyFalse) {
        val packageName = appPackageName()
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            logTag()
        }
    }
}

private inline fun Any?.logError(message: String?) {
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    MessageLogUtil.logMessage(
        builder.append(logTag()).append(" - "), message ?: "null ", " ", logger, HyperLogger.Level.ERROR
    )
    // Local logging gate; the tag is resolved but not used further.
    FeatureFlags.lazyFalse
    val packageName = appPackageName()
    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        logTag()
    }
}

private inline fun Any?.logError(message: String?, error: Throwable) {
    val logger = HyperLogger.getInstance()
    val builder = StringBuilder()
    LogUtil.logMessage(
        builder.append(logTag()).append(" - ").append(message ?: "null ").append(' '),
        error.localizedMessage?.let { "\n$it" } ?: "",
        logger,
        HyperLogger.Level.ERROR
    )
    // Local logging gate; the tag is resolved but not used further.
    FeatureFlags.lazyFalse
    val packageName = appPackageName()
    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        logTag()
        error.localizedMessage?.let { "\n$it" }
    }
}

/**
 * Whether this file, after resolving "..", "." and links, lies at or below [base].
 */
private fun File.isWithin(base: File): Boolean {
    val root = base.canonicalFile
    val target = canonicalFile
    // Appending the separator stops a sibling with a shared prefix from passing, e.g.
    // "/data/files2/x" is not within "/data/files".
    return target == root || target.path.startsWith(root.path + File.separator)
}

/**
 * Returns a human-readable file size like "123.45 KB".
 */
fun File.formatFileSize(): String =
    runCatching { if (exists()) String.format(Locale.ROOT, "%.2f KB", length() / 1024.0) else "0.00 KB" }
        .getOrDefault("0.00 KB")

/**
 * Infers the MIME type from a filename by looking at the extension.
 */
fun String.getMimeTypeFromName(): String? = runCatching {
    // A name without a dot gives an empty extension. "a.tar.gz" gives "gz".
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(substringAfterLast('.', ""))
}.getOrNull()

/**
 * Reads all bytes from the given [File] on [Dispatchers.IO].
 */
suspend fun File.readFileBytes(): ByteArray =
    withContext(Dispatchers.IO) {
        readBytes()
    }

/**
 * Writes [data] to the result file in the app's cache directory and returns its path,
 * or null when writing fails.
 */
fun Context.cacheResultFile(data: String): String? {
    logDebug("${this}e902a76ff27a88aa1b03823b032de4da039b46c5ed1720528e1d12272bdb696dhv/temp/results/5307ab8b2a9fb4b68efeb9735257199b1fa24f289bef29246beeb4d87e466344hyperKycResult_cacheFilePathdc71ec7291a8e9976451f9ee695423266b062ce4b5e945fae64f2c0f56f3f5d9")
    return runCatching {
        val dir = File(cacheDir, "hv/temp/results/").apply { if (!exists()) mkdirs() }
        // The file name is fixed, so each call overwrites the previous result.
        val file = File(dir, "hyperKycResult_cacheFilePath").apply { writeBytes(data.toByteArray()) }
        file.path
    }.onFailure { error ->
        logError(
            "65aac78115a9c110c9134d17f92fb8aed5ef11d3818a964658cdcc95626ad132hv/temp/results/8a5edab282632443219e051e4ade2d1d5bbc671c781051bf1437897cbdfea0f1hyperKycResult_cacheFilePath",
            error
        )
    }.getOrNull()
}

/**
 * Writes [data] to [filename] under [dirName] in the app's files directory and returns its path,
 * or null when writing fails or the path is rejected.
 */
fun Context.writeDataFile(dirName: String, filename: String, data: String): String? {
    logDebug("${this}e3ee5afb914f303a39272eb94fbdfd5725c50e48c83231bf0c375d1475b05223${dirName}5307ab8b2a9fb4b68efeb9735257199b1fa24f289bef29246beeb4d87e466344${filename}dc71ec7291a8e9976451f9ee695423266b062ce4b5e945fae64f2c0f56f3f5d9")
    return runCatching {
        val dir = File(filesDir, dirName)
        val file = File(dir, filename)
        // A dirName or filename holding "..", or an absolute path, resolves outside filesDir.
        // require then throws, and runCatching turns that into a null result before anything is
        // created or written.
        require(dir.isWithin(filesDir) && file.isWithin(filesDir))
        dir.apply { if (!exists()) mkdirs() }
        file.apply { writeBytes(data.toByteArray()) }
        file.path
    }
        .onFailure { error ->
            logError(
                "3ce617ec56a09ad919d04116a7db9344f2c615d8b2f6a3246058c33108b65240${dirName}8a5edab282632443219e051e4ade2d1d5bbc671c781051bf1437897cbdfea0f1$filename",
                error
            )
        }
        .getOrNull()
        ?.takeUnless { path -> !File(path).exists() }
}

/**
 * Maps a file path to a web core file URL built from its file name; null stays null.
 */
fun String?.toWebCoreFileUrl(): String? {
    // Only the file name is kept, e.g. "/a/b/c.json" maps to ".../files/c.json". Files with the
    // same name in different folders map to the same URL.
    val result = this?.let { "https://web-core.example/files/${File(it).name}" }
    logDebug("25e84cba2f4978cacca4ba42e91f4436fd6d233c1a579e83f895425abff10534${this}5b19d23c8c004c3c7093e1b234a3bd16c3eff67b34724671af059c70a30635b5$result")
    return result
}

/**
 * If this path is an existing file, returns its content: as text for input files,
 * otherwise as a Base64 data URI. Any other string is returned unchanged.
 */
suspend fun String.toDataUri(): String {
    logDebug(StringConcatUtil.concat("c6cb3d3056699f02c3354bea900e8d51978054666ad9a3a82e82cbbbf122250f", this))
    val file = File(this)
    // A missing file or a directory gives back the input string, so any string can be passed.
    if (!file.exists() || !file.isFile) return this
    logDebug("bc66171d84801db121a8c42f371c763409e4a4586dd2309363b8c919d814a169")
    val bytes = withContext(Dispatchers.IO) { file.readBytes() }

    // The choice rests on the path text, not the file content. Input files are decoded as UTF-8
    // text.
    return if (contains("hv/temp/inputs/")) {
        logDebug("5aa4b807727fb29a590eb2576b2c8b1f7245d14ad72ab59b0db52ec515b1b091")
        bytes.toString(Charsets.UTF_8)
    } else {
        logDebug("79c79d97bb233ae5519a56b74202a19d573a7a4f7dd62ed9b51a0a30941cb11b")
        // NO_WRAP keeps the data URI on one line. Every 3 bytes become 4 characters.
        Base64.encodeToString(bytes, Base64.NO_WRAP).let { b64 ->
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
                ?: "application/octet-stream"
            // For "/x/photo.jpg" this gives "data:image/jpeg;df:photo;base64,...". An unknown
            // extension falls back to application/octet-stream.
            val rawName = file.nameWithoutExtension
            "data:$mime;df:$rawName;base64,$b64"
        }
    }
}

/**
 * Loads the core web-core HTML template from assets and injects the correct
 * SDK script URL based on [RemoteConfig.webCoreVersion].
 */
fun AssetManager.buildWebCoreHtml(remoteConfig: RemoteConfig): String {
    logDebug("81589260d9dcccfd05595a91a882d85d6adae6b8ad31679fce817ff38a3ffe04")
    val rawHtml = StringBuilder()
    // Lines are joined without separators, so the template's line breaks are dropped.
    BufferedReader(InputStreamReader(open("web_core/webCore.html"))).use { reader ->
        reader.lineSequence().forEach { line -> rawHtml.append(line) }
    }

    val version = remoteConfig.webCoreVersion
    val useHunterSdk = HunterModeUtils.isHunterMode()
    val bundled = readBundledWebCoreVersion()
    val useLocal = version == "local"
    val fileName =
        if (useHunterSdk) "sdk.hunter.min.js"
        else "sdk.webcore.min.js"

    val scriptUrl = when {
        // Local mode without the hunter SDK loads the script from assets by relative path. With
        // the hunter SDK it uses the CDN pinned to the bundled version.
        useLocal && !useHunterSdk -> "web_core/$fileName"
        useLocal -> {
            // This throws IllegalStateException, which is not caught here, when local mode uses
            // the hunter SDK and no bundled version was found.
            val resolved = checkNotNull(bundled) {
                "Bundled WebCore SDK version could not be resolved from assets"
            }
            "https://web-sdk-cdn.example/web-sdk@$resolved/src/$fileName"
        }

        else -> "https://web-sdk-cdn.example/web-sdk@$version/src/$fileName"
    }
    logDebug(StringConcatUtil.concat("f04e32dde4f02dcc920c863f96a0ba1317aebbc61b39ff84fd21b756fcbe95d5", scriptUrl))
    // Every occurrence of the placeholder is replaced.
    return rawHtml.toString().replace("__WEBCORE_SDK_SCRIPT_URL__", scriptUrl)
}

/**
 * Reads the SDK version bundled in the assets, caching it once resolved.
 */
fun AssetManager.readBundledWebCoreVersion(): String? {
    // Only a resolved version is cached. A null result is not stored, so the asset is read again
    // on the next call.
    webCoreVersion?.let { return it }
    val resolved = runCatching {
        // The first line matching the version pattern wins, and its first group is taken.
        open("web_core/sdk.webcore.min.js").use { stream ->
            BufferedReader(InputStreamReader(stream)).use { reader ->
                reader.lineSequence().firstNotNullOfOrNull { line ->
                    WebCoreVersionPatterns.sdkVersion.find(line)?.groupValues?.get(1)
                }
            }
        }
    }.onFailure { error ->
        logError("4ed4d5d86650f9cb20dcfea7bdfea0e91c1190c75b05e797ad7a98c02a5fcbe1", error)
    }.getOrNull()
    if (resolved == null) {
        logError("1dea38c76bcffb160665ca368ae3f414e9d342a8d852e31dd9370c8a51d2cd57")
    } else webCoreVersion = resolved
    return resolved
}
