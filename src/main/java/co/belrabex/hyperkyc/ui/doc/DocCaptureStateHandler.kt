/*
 * Turns each document-capture UI state into view-model updates. Every state is first published to
 * vm._captureState, and Detecting states are rebuilt to carry hint text from captureConfig. The
 * original state then picks a side effect: ending the barcode phase with or without a value,
 * sending a finished capture to retake, review or processing, or recording a camera error. logTag
 * builds the tag written with each debug log line.
 */
package co.belrabex.hyperkyc.ui.doc

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.CameraResult
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.RetakeReason
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ui.doc.capture.models.DocDetectState
import co.belrabex.hyperkyc.ui.doc.config.DocTextConfigKeys
import co.belrabex.hyperkyc.ui.doc.models.DocCaptureUIState
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Receives each state in emission order; scope is read only for its class name, which serves as
 * the log tag fallback.
 */
internal class DocCaptureStateHandler(private val vm: DocVM, private val scope: CoroutineScope) :
    FlowCollector<DocCaptureUIState> {
    override suspend fun emit(value: DocCaptureUIState) {
        // Only Detecting states are rebuilt: each keeps its detect state and gains hint text from
        // captureConfig as read at this moment, so a config change shows on the next emission.
        // Every other state passes through as is.
        val newState = when (value) {
            is DocCaptureUIState.Detecting -> {
                when (value.detectState) {
                    // Stub and CardNotDetected both show the docNotFound text.
                    DocDetectState.Stub ->
                        DocCaptureUIState.Detecting(
                            DocDetectState.Stub,
                            vm.captureConfig.value.docNotFound
                        )

                    DocDetectState.CardDetected -> DocCaptureUIState.Detecting(
                        DocDetectState.CardDetected,
                        vm.captureConfig.value.docFound
                    )

                    DocDetectState.MoveAwayFromEdge -> DocCaptureUIState.Detecting(
                        DocDetectState.MoveAwayFromEdge,
                        vm.captureConfig.value.moveAwayFromEdge
                    )

                    DocDetectState.CardNotDetected -> DocCaptureUIState.Detecting(
                        DocDetectState.CardNotDetected,
                        vm.captureConfig.value.docNotFound
                    )

                    DocDetectState.MoveAwayFromCamera -> DocCaptureUIState.Detecting(
                        DocDetectState.MoveAwayFromCamera,
                        vm.captureConfig.value.moveAwayFromCamera
                    )

                    DocDetectState.MoveCloser -> DocCaptureUIState.Detecting(
                        DocDetectState.MoveCloser,
                        vm.captureConfig.value.moveCloser
                    )

                    // Ready is the only detect state that takes no text from captureConfig.
                    DocDetectState.Ready -> DocCaptureUIState.Detecting(
                        DocDetectState.Ready,
                        ""
                    )
                }
            }

            else -> value
        }

        // The rebuilt state is published before any side effect, and the next when switches on the
        // original value; a completed capture sent to retake or review later has this replaced by
        // Completed.
        vm._captureState.value = newState

        when (value) {
            is DocCaptureUIState.BarcodeDetected -> {
                // Logs the detected barcode value at debug level before ending the barcode phase.
                val logger = HyperLogger.getInstance()
                MessageLogUtil.logMessage(
                    StringBuilder().append(logTag(scope.javaClass.canonicalName)).append(" - "),
                    "a56cef3469598c1f31aa689d545c2aca03e06415c5595f0351aaee4b7bc35f01${value.value}265fda17a34611b1533d8a281ff680dc5791b0ce0a11c25b35e11c8e75685509",
                    " ",
                    logger,
                    HyperLogger.Level.DEBUG
                )
                if (isDebugLogHost()) {
                    logTag(scope.javaClass.canonicalName)
                }

                // Complete barcode phase with detected barcode
                vm.barcodePhase = DocVM.BarcodePhaseState.Done(value.value)
            }

            // A timeout logs the document config id at debug level.
            DocCaptureUIState.BarcodeTimedOut -> {
                val logger = HyperLogger.getInstance()
                MessageLogUtil.logMessage(
                    StringBuilder().append(logTag(scope.javaClass.canonicalName)).append(" - "),
                    "ef92129a01b3d116ccfb317d68967854f2e58a09b1bff7a0255ef6e8b9a91784${vm.docCapture.docConfig.configId}ba5ec51d07a4ac0e951608704431d59a02b21a4e951acc10505a8dc407c501ee",
                    " ",
                    logger,
                    HyperLogger.Level.DEBUG
                )
                if (isDebugLogHost()) {
                    logTag(scope.javaClass.canonicalName)
                }

                // Complete barcode phase with timeout/null result
                vm.barcodePhase = DocVM.BarcodePhaseState.Done()
            }

            is DocCaptureUIState.CaptureCompleted -> {
                val capturedPath = value.result
                val logger = HyperLogger.getInstance()
                MessageLogUtil.logMessage(
                    StringBuilder(),
                    logTag(DocVM::class.java.canonicalName),
                    " - 5955cf1155409066fdb945c17fb0f306eaa41b2bf31e90b547716f2de76c12aa ",
                    logger,
                    HyperLogger.Level.DEBUG
                )
                if (isDebugLogHost()) {
                    logTag(DocVM::class.java.canonicalName)
                }

                // The result is kept as the pending document and the attempt count is raised
                // before a branch is chosen, so every completed capture counts, whichever path
                // follows.
                vm.pendingDocument = capturedPath
                vm.attemptCount++

                when {
                    // Checked first, so a capture without a detected document goes to retake even
                    // when review is enabled; for example retake on, review on, isDocPresent false
                    // gives the retake screen. With retake off, a missing document falls through
                    // to review or processing.
                    vm.docCapture.docConfig.isRetakeEnabled() && !capturedPath.isDocPresent -> {
                        val retakeLogger = HyperLogger.getInstance()
                        MessageLogUtil.logMessage(
                            StringBuilder(),
                            logTag(DocVM::class.java.canonicalName),
                            " - bb1c96b2a5ba69497146f5f1bdb57ce943135f74506e88ebee2d7ee9c4c8cc67 ",
                            retakeLogger,
                            HyperLogger.Level.DEBUG
                        )
                        if (isDebugLogHost()) {
                            logTag(DocVM::class.java.canonicalName)
                        }
                        // Completed replaces the published CaptureCompleted before the retake
                        // screen opens with the autoCaptureError text and the captured image path.
                        vm._captureState.value = DocCaptureUIState.Completed
                        vm.showRetake(
                            RetakeReason.USER_INITIATED,
                            vm.captureConfig.value.autoCaptureError,
                            capturedPath.imagePath,
                            null,
                            DocModuleState.DocSource.CAPTURE
                        )
                    }

                    // Review shows the captured image with title, description and button texts
                    // from textResolver.
                    vm.docCapture.docConfig.isReviewEnabled() -> {
                        vm._captureState.value = DocCaptureUIState.Completed
                        vm.navigator.value.navigateTo(
                            DocModuleState.Review(
                                vm.textResolver.getConfigValue(DocTextConfigKeys.REVIEW_TITLE),
                                vm.textResolver.getConfigValue(DocTextConfigKeys.REVIEW_DESC),
                                vm.textResolver.getConfigValue(DocTextConfigKeys.REVIEW_CONTINUE_BUTTON),
                                vm.textResolver.getConfigValue(DocTextConfigKeys.REVIEW_RETAKE_BUTTON),
                                capturedPath.imagePath,
                                source = DocModuleState.DocSource.CAPTURE
                            )
                        )
                    }

                    else -> {
                        // With neither retake nor review, the capture goes straight to processing
                        // and the published state stays CaptureCompleted.
                        vm.processDocument(capturedPath, DocModuleState.DocSource.CAPTURE)
                    }
                }
            }

            is DocCaptureUIState.Error -> {
                // The error code is stored on the view model before the failure is reported with
                // the error message.
                vm.errorCode = value.code
                vm.onFailure(CameraResult.CameraError(value.message))
            }

            else -> Unit
        }
    }

    // Log tag from the calling class name, cleaned up and shortened for older Android versions
    private fun logTag(fallback: String?): String {
        // Takes the class name of the first stack trace element, cut after its last dot; when that
        // is missing the fallback is used, and when that is null too, "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: fallback ?: "N/A"
        // Every match of the anonymous-class pattern is removed from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26, tags longer than 23 characters are cut; for example a 30-character name
        // keeps its first 23 characters.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }

    // Debug logging applies only when enabled and the host app's package contains "co.belrabex"
    private fun isDebugLogHost(): Boolean {
        // When lazyFalse is set, the reflective package lookup is skipped and the result is false.
        if (FeatureFlags.lazyFalse) return false
        // Any failure of the reflective lookup gives an empty package name, which never contains
        // "co.belrabex", so debug logging stays off.
        val packageName = runCatching {
            (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        // Both lazyInverse and the package-name check must hold.
        return FeatureFlags.lazyInverse && packageName.contains("co.belrabex")
    }
}
