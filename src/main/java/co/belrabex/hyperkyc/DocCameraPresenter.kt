/*
 * Drives document capture and publishes every stage as a DocCameraState through cameraState,
 * exposed read-only as cameraStateFlow. onStart picks the first state, startFlow launches frame
 * collection, and massDetect routes each frame either to the barcode scanner or to the detector.
 * Detector results go to the watchdog timer, whose callback launches captureDocument.
 * captureDocument stops scanning and detection, waits for a frame, crops it off the main thread
 * and publishes the result or an error, after which resume restarts preview and collection.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import androidx.lifecycle.LifecycleCoroutineScope
import co.belrabex.hyperdocdetect.carddetectorservice.HVTfliteHelper
import co.belrabex.hyperkyc.ui.doc.capture.models.DocCameraState
import co.belrabex.hyperkyc.ui.doc.capture.models.DocDetectState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * MVP presenter for document camera capture.
 */
internal class DocCameraPresenter(
  session: CameraPreviewView,
  scope: LifecycleCoroutineScope,
  val docConfig: DocConfig,
  val processor: co.belrabex.hyperkyc.BitmapCropper,
  val docDetector: co.belrabex.hyperkyc.CardDetectionProcessor?  // null = skip document detection
) : BaseSessionController(session, scope) {

  /** Barcode scanner, created on first use. */
  private val barcodeScanner: DetectionTimer? by lazy {
    // Because this is lazy, whichever of onStart, massDetect, onStop or captureDocument reads it
    // first builds the scanner; it stays null when the config does not require a barcode.
    if (docConfig.requiresBarcode()) LazyFlowFactory(this, scope)() else null
  }

  /**
   * Besides feeding the UI, this value is the re-entry guard used by startFlow and
   * captureDocument.
   */
  internal val cameraState: MutableStateFlow<DocCameraState> = MutableStateFlow(DocCameraState.Idle)
  val cameraStateFlow: StateFlow<DocCameraState> = cameraState.asStateFlow()

  /**
   * CardDetectTimer fed with every detect state; only created when the config enables it.
   */
  private val watchdog: CardDetectTimer? =
    if (docConfig.isDetectTimerEnabled()) {
      // The last argument launches captureDocument on the same scope whenever the timer invokes
      // it; captureDocument's own state check drops the call if a capture is already running.
      CardDetectTimer(
        scope,
        docConfig.detectIntervalMillis(),
        CountdownStateUpdater(this),
        { scope.launch { captureDocument() } }
      )
    } else {
      null
    }

  private fun logTag(owner: Any?): String {
    // The Throwable is created inside this method, so the first frame is this class and owner is
    // used only when the stack trace is empty.
    var tag = Throwable().stackTrace.firstOrNull()?.className?.substringAfterLast('.')
      ?: owner?.javaClass?.canonicalName
      ?: "N/A"
    val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
    if (matcher.find()) {
      tag = matcher.replaceAll("")
    }
    // Log tags are limited to 23 characters before API 26
    if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
      // For example, a 30-character tag is cut to its first 23 characters on API 25 but kept whole
      // on API 26 and later.
      tag = tag.substring(0, 23)
    }
    return tag
  }

  private fun log(level: HyperLogger.Level, owner: Any? = this, message: () -> String) {
    // Every call reaches HyperLogger, with the tag prepended to the message.
    HyperLogger.getInstance().log(level, logTag(owner) + message())
    val logcatDisabled = FeatureFlags.lazyFalse
    if (!logcatDisabled || level == HyperLogger.Level.ERROR) {
      // Any reflection failure yields an empty name, so the package check below is false.
      val packageName = runCatching {
        (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication").invoke(null) as Application).packageName
      }.getOrDefault("")
      if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
        // Debug-only branch: tag and message are evaluated again
        logTag(owner)
        message()
      }
    }
  }

  /**
   * Once the scanner reports finished, frames go only to it and detection is skipped. Otherwise a
   * non-null detector result becomes a Detecting state and is forwarded to the watchdog. With no
   * detector, the state is left unchanged.
   */
  internal suspend fun massDetect(frame: CameraFrame) {
    // Fast path: barcode scanning
    if (barcodeScanner?.finished == true) {
      barcodeScanner?.processFrame(frame)
      return
    }
    val state = docDetector?.processFrame(frame)
    if (state != null) {
      cameraState.value = DocCameraState.Detecting(state)
      watchdog?.onDetectState(state)
    }
    frame.release()
  }

  override fun onStop() {
    log(HyperLogger.Level.DEBUG) { " - 2c83caf8bc3c26fb6103e8f36609807818bd5b04370fcfac8fc62b7eda2af803 " }
    barcodeScanner?.close()
    // Cancelling and clearing the tick job stops the timer from firing captureDocument after the
    // camera stops.
    watchdog?.let { timer ->
      timer.tickJob?.cancel()
      timer.tickJob = null
    }
    cameraState.value = DocCameraState.Closed
  }

  override fun onStart() {
    log(HyperLogger.Level.DEBUG) { " - 943264b11e18beca7efa1bbbbce7ffa6c950497b3b03a9624fb776f1e6cc9e8c " }
    docDetector?.let { detector ->
      log(HyperLogger.Level.DEBUG, detector) { " - f70895edc383307bee2d1dea929406e2d044dbd3a306207a311aa7898b4f370b " }
      // The TFLite helper is initialised with the detector's context only when a detector exists.
      HVTfliteHelper.getInstance().initialiseDetector(detector.context)
    }
    val scanner = barcodeScanner
    // A barcode scanner takes precedence, so the state becomes BarcodeScanning and no Detecting
    // state is published.
    if (scanner != null) {
      log(HyperLogger.Level.DEBUG) { " - 6921394673cf0a891db717f1b393e0fb5cb1f72b9a4026cd5807e4de73c04685 " }
      scanner.finish(docConfig.disableBarcodeSkip)
      cameraState.value = DocCameraState.BarcodeScanning
      return
    }
    // With a detector the state starts at Detecting(Stub); without one it starts at
    // Detecting(Ready).
    val detectState = if (docDetector != null) {
      DocCameraState.Detecting(DocDetectState.Stub)
    } else {
      DocCameraState.Detecting(DocDetectState.Ready)
    }
    cameraState.value = detectState
  }

  override fun onError(error: Throwable) {
    HyperKycAnalytics.trackEvent(
      "Hardware Error",
      mutableMapOf(
        "module" to "document",
        "errorCode" to 107,
        "errorMessage" to (error.message ?: "Camera unavailable")
      )
    )
    // Uses the same code 107 as the analytics event above, so both reports match.
    cameraState.value = DocCameraState.Error(
      107,
      CaptureErrorType.CAMERA_START_FAILED,
      "Camera start failed",
      error
    )
  }

  override fun startFlow() {
    // Prevents a second collector while one is active or while a capture is running.
    if (job?.isActive == true ||
      cameraState.value in listOf(DocCameraState.CapturingImage, DocCameraState.ProcessingCapture)
    ) return
    log(HyperLogger.Level.DEBUG) {
      " - " + "47770f33b024ad6b976d353ac88b63db42828a05e8999a6ee5ff4fcf3ad0ddb9" + docConfig.documentName() +
        "07e75a1d2e3ea6fc5482b09b22655200e7b3f3161cd110ffae937af35b6a2872" + (docDetector != null) +
        "ba5ec51d07a4ac0e951608704431d59a02b21a4e951acc10505a8dc407c501ee" + " "
    }
    job = scope.launch {
      FrameCollector(this@DocCameraPresenter).collectFrames()
    }
  }

  /** Restarts the preview and detection after the preview was stopped for a capture. */
  fun resume() {
    // The store restarts before collection is launched; startFlow still returns early if a capture
    // is in progress.
    stateStore.startCapture()
    startFlow()
  }

  /**
   * Captures a frame, crops it and publishes the result.
   */
  suspend fun captureDocument() {
    // Drops duplicate requests, for example a timer firing during a manual capture.
    if (cameraState.value in listOf(DocCameraState.CapturingImage, DocCameraState.ProcessingCapture)) return
    log(HyperLogger.Level.DEBUG) { " - f9cb30da0ce84819d32979fd9d32d4d34be74bb2a1119c20463b44706d5a1697 " }
    barcodeScanner?.close()
    watchdog?.let { timer ->
      timer.tickJob?.cancel()
      timer.tickJob = null
    }
    docDetector?.let { detector ->
      detector.lastState = null
      detector.stableCount = 0
      detector.lastEmitted = null
    }
    // Collection is cancelled before awaiting the capture frame.
    job?.cancel()
    cameraState.value = DocCameraState.CapturingImage
    runCatching {
      val capture = stateStore.awaitFrame()
      stateStore.stopPreview()
      log(HyperLogger.Level.DEBUG) { " - f0b04a47e1313b8a082a8ef8b4fc43109493ab65b78f2e06b207041685e34533 " }
      cameraState.value = DocCameraState.ProcessingCapture
      // Cropping runs on the IO dispatcher. A success moves the state from ProcessingCapture to
      // CaptureCompleted.
      val result = withContext(Dispatchers.IO) { DocumentCaptureLambda(processor, capture)(this) }
      cameraState.value = DocCameraState.CaptureCompleted(result)
    }.onFailure { t ->
      if (t is CancellationException) throw t
      log(HyperLogger.Level.ERROR) {
        " - 942b2bd5a565e780f6e748b9b7ce355f2e600cb4880fed8c6d0938825d1fed30 " +
          (t.localizedMessage?.let { "\n" + it } ?: "")
      }
      cameraState.value = DocCameraState.Error(140, CaptureErrorType.CAPTURE_FAILED, "Capture failed", t)
    }
  }
}
