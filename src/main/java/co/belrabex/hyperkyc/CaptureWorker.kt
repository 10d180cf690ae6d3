/*
 * Turns one captured frame into a FaceCaptureResult, running its work as async children of the
 * caller's coroutine scope. The upright bitmap is always saved, and a face crop is saved alongside
 * it only when a face was detected. The image save must succeed, while the crop may be missing.
 * Once the saves finish, the file size is logged and an IMAGE_PROCESSED milestone is recorded.
 * Head tilt is checked if the session's face config asks for it. Check data is then built from the
 * session, and the result is filled with the file paths, the face box as left/top/right/bottom
 * floats, the location and the save time.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import com.google.mlkit.vision.face.Face
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Saves the captured image and the face crop in parallel, logs the saved file size
 * and assembles the capture result for the frame.
 */
internal suspend fun CoroutineScope.captureWorker(
    bitmap: Bitmap,
    uprightBitmap: Bitmap,
    frame: CameraCapture,
    capturedFace: Face?,
    session: FaceCheckDataBuilder,
    cameraConfig: BitmapDiffResult?,
    imageMetadata: FrameDiffData,
    probeOutput: CameraProbeOutput?,
    frames: FrameExtractorResult,
    selectedCamera: String,
    context: CaptureOptions,
): FaceCaptureResult {
    // Start point for imageSaveTimeMs, which runs only until the upright image save has been
    // awaited, not until the crop finishes.
    val captureStart = System.nanoTime()

    // -- 1. Parallel image saves --
    val algoImageDeferred = async {
        saveImageTask(
            "CAPTURE_TRIGGERED->IMAGE_PROCESSED",
            uprightBitmap,
            context,
        )
    }

    // The crop runs in parallel with the main save and resolves to null when no face was detected,
    // leaving croppedFace absent in the result.
    val croppedFaceDeferred = async {
        capturedFace?.let { face ->
            FaceCropTask(
                "CAPTURE_TRIGGERED->IMAGE_PROCESSED",
                session,
                uprightBitmap,
                face,
                ExifData()
            ).run()
        }
    }

    // A null file from the main save aborts the whole capture with CaptureException before any
    // logging or milestone happens.
    val algoImageFile = algoImageDeferred.await()
        ?: throw CaptureException("Failed to save image file", null)

    // Integer division turns nanoseconds into whole milliseconds, dropping the remainder; for
    // example, 12_700_000 ns gives 12.
    val imageSaveTimeMs = (System.nanoTime() - captureStart) / 1_000_000

    val croppedFaceFile = croppedFaceDeferred.await()

    val logLevel = HyperLogger.Level.DEBUG
    val hyperLogger = HyperLogger.getInstance()
    val logLine = StringBuilder()
    // The tag is the simple class name of the first stack frame, falling back to this scope's
    // canonical class name and then to N/A.
    var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
        ?.className?.substringAfterLast('.')
        ?: this.javaClass.canonicalName ?: "N/A"
    // Removes any part of the tag matched by the anonymous-class pattern.
    val tagMatcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (tagMatcher.find()) {
        tag = tagMatcher.replaceAll("")
    }
    // Android before API 26 limits log tags to 23 characters, so a 30-character tag keeps only its
    // first 23 there.
    val shortTag = if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag.substring(0, 23) else tag
    // Logs the saved file size both in bytes and in whole kilobytes (length / 1024, so 2_600 bytes
    // shows as 2).
    MessageLogUtil.logMessage(
        logLine.append(shortTag).append(" - "),
        "c7434d253fbd78c52b34b237b1a8d7e1c7d73d07e9219e511fdffaec0b48e564${algoImageFile.length()}0f870df42b4f269c212bc4dfcc84fc967601f7ff68af3895e2683fd8d0962f2c${algoImageFile.length() / 1024}515205221528cb1fdb8be069f2edc76bc6c3a20eeda5ab8fed082ed5db2153cc",
        " ",
        hyperLogger,
        logLevel,
    )
    // This console block is reached only outside release builds, and only for packages containing
    // co.belrabex.
    if (!FeatureFlags.lazyFalse) {
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
            // Console output for internal builds; the tag and message are prepared but not printed
            var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                ?.className?.substringAfterLast('.')
                ?: this.javaClass.canonicalName ?: "N/A"
            val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
            if (debugMatcher.find()) {
                debugTag = debugMatcher.replaceAll("")
            }
            if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                debugTag = debugTag.substring(0, 23)
            }
            algoImageFile.length()
            val debugSizeKb = algoImageFile.length() / 1024
        }
    }

    // -- 2. Track milestone --
    MilestoneTracker.track(CaptureMilestone.IMAGE_PROCESSED, mapOf(
        "bitmapWidth" to frame.bitmap.width,
        "bitmapHeight" to frame.bitmap.height,
        "fileSizeKB" to algoImageFile.length() / 1024,
    ))

    // -- 3. Face straight check --
    val isFaceStraight: Boolean? = if (capturedFace != null && session.faceConfig.shouldCheckForFaceTilt) {
        // A face counts as straight only if all three Euler angles lie within ±threshold; with a
        // threshold of 10, angles of (4, -9, 12) fail on Z. The value stays null when there is no
        // face or the check is off, which is distinct from false.
        val threshold = session.faceConfig.faceTiltAngle.toFloat()
        abs(capturedFace.headEulerAngleX) <= threshold &&
                abs(capturedFace.headEulerAngleY) <= threshold &&
                abs(capturedFace.headEulerAngleZ) <= threshold
    } else null

    // -- 4. Submit task --
    val submitTask = session.buildCheckData(
        cameraConfig,
        imageMetadata,
        frame.imageSize,
        frame.imageSize,
        probeOutput
    )

    // -- 5. Assemble result --
    return FaceCaptureResult(
        capturedFace,
        frames,
        algoImageFile.absolutePath,
        croppedFaceFile?.absolutePath,
        null,
        0,
        session.featureConfig.value.location?.latitude,
        session.featureConfig.value.location?.longitude,
        capturedFace?.let { face ->
            listOf(face.boundingBox.left, face.boundingBox.top, face.boundingBox.right, face.boundingBox.bottom).map { it.toFloat() }
        },
        submitTask,
        capturedFace != null,
        isFaceStraight,
        session.faceConfig.isDefaultCameraBack,
        selectedCamera,
        System.currentTimeMillis(),
        imageSaveTimeMs,
    )
}
