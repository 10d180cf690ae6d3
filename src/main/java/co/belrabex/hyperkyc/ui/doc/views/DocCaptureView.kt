/*
 * Drives the document capture screen by mapping capture states from DocVM onto the bound views.
 * setupViews fills in the texts, disables the capture button and posts camera setup until after
 * layout. initCameraPreview then builds a DocCameraController sized to the overlay cutout, hands
 * it to the view model and places the hint and status texts relative to that cutout.
 * renderCaptureState turns each DocCaptureUIState into visibility, text and button changes, using
 * resetViews and setCaptureButtonEnabled as shared helpers. The view model's docConfig flags
 * isBarcodeOnly and isTextHidden decide which status line and button are used.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.app.Application
import android.os.Build
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.lifecycle.ViewTreeLifecycleOwner
import co.belrabex.hyperkyc.DocCaptureBinding
import co.belrabex.hyperkyc.BaseDocBindingFragment
import co.belrabex.hyperkyc.DocTypeConfigs
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.LoadingOverlay
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ViewUtils
import android.graphics.drawable.BitmapDrawable
import co.belrabex.hyperkyc.setDebouncedClick
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.doc.DocVM
import co.belrabex.hyperkyc.ui.doc.capture.models.DocDetectState
import co.belrabex.hyperkyc.ui.doc.controllers.DocCameraController
import co.belrabex.hyperkyc.ui.doc.models.DocCaptureUIState
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperlogger.HyperLogger

internal class DocCaptureView(
    binding: DocCaptureBinding,
    viewModel: DocVM,
    private val state: DocModuleState.Capture,
    uiConfigUtil: ThemeStyler,
) : BaseDocBindingFragment<DocCaptureBinding>(binding, viewModel, uiConfigUtil) {

    /**
     * Built on first use. The Capturing branch and the completion branch both read value, so a
     * completed state that arrives first still creates the overlay just to hide it.
     */
    internal val captureOverlay = lazy(LoadingOverlayFactory(binding))

    override fun setupViews() {
        logDebug("e996dadb470e9888e786158aca4d134862350938865342c4071ff2868c51b83b")
        binding.tvTitle.text = state.title
        binding.tvDesc.text = state.desc
        binding.tvHint.text = state.hintText
        // The button stays disabled until detection reports Ready or CardDetected, or an Error
        // re-enables it.
        setCaptureButtonEnabled(false)
        // In barcode-only mode the button is invisible but still takes its layout space.
        binding.ivCaptureButton.isInvisible = viewModel.docCapture.docConfig.isBarcodeOnly
        binding.docOverlay.setCutoutAspectRatio(
            DocTypeConfigs.create(viewModel.docCapture.document.type).cutoutAspectRatio,
        )
        // Runs on the container's message queue rather than at once, so initCameraPreview reads
        // the cutout bounds and container height after layout.
        binding.cameraPreviewContainer.post { initCameraPreview() }
    }

    private fun initCameraPreview() {
        val cutout = binding.docOverlay.cutoutBounds
        // Camera binding needs a lifecycle owner from the view tree, so setup fails with
        // IllegalStateException if the root is not attached to one.
        val lifecycleOwner =
            ViewTreeLifecycleOwner.get(binding.root)
                ?: throw IllegalStateException("LifecycleOwner not attached to view tree")

        val controller = DocCameraController(
            lifecycleOwner,
            binding.cameraPreviewContainer,
            if (viewModel.barcodePhase is DocVM.BarcodePhaseState.Pending) {
                viewModel.docCapture.docConfig
            } else {
                viewModel.docCapture.docConfig.withoutBarcode()
            },
            binding.root.context,
            cutout,
        )
        viewModel.attachCamera(controller)
        val camH = binding.cameraPreviewContainer.height.toFloat()
        val gap = binding.root.resources.getDimension(R.dimen.hk_vs_small_padding)
        // Worked example: with a cutout bottom of 900, a container height of 1200 and a gap of 16,
        // the hint moves by -316 px.
        binding.tvHint.translationY = cutout.bottom - camH - gap
        // The status offset is the cutout centre minus half the container height. A cutout from
        // 300 to 900 in a 1200-high container gives 600 - 600 = 0, so the status text is not
        // shifted.
        val centerOfCutoutY = (cutout.top + cutout.bottom) / 2f
        val topOfStatusTextY = centerOfCutoutY - camH / 2f
        binding.tvStatus.translationY = topOfStatusTextY
    }

    override fun observeState() {
        logDebug("5544e80fc5f554c67dfad2b37a6d364b45e75097a225f738e8d8ac90019acbfb")
        // Camera and barcode states share one flow; the upload's network state drives the loader.
        launchWhenAttached { observeCaptureState() }
        launchWhenAttached { observeNetworkState() }
    }

    override fun setupListeners() {
        logDebug("e37765e17c945ceecabc32c5c65ccb1430a16d26ae77bb504343e0f4e14efde5")
        // The debounced click keeps quick repeated taps from starting more than one manual capture
        // through ManualCaptureClick.
        binding.ivCaptureButton.setDebouncedClick(ManualCaptureClick(this))
    }

    override fun applyTheme() {
        logDebug("f1e2f3c95eb52008888b482018b5e6a7dee87a9c6fdf4f9b6fd33e244c3f59df")
        binding.docOverlay.setOverlayColor(uiConfigUtil.getBackgroundColor(binding.root.context))
        // Both callbacks ignore a null bitmap. A non-null one is wrapped in a BitmapDrawable and
        // passed to the plain or the custom background setter.
        uiConfigUtil.applyBackgroundWithImage(
            binding.root,
            { bitmap -> bitmap?.let { SetBackgroundLambda(this)(BitmapDrawable(binding.root.resources, it)) } },
            { bitmap -> bitmap?.let { SetCustomBackgroundLambda(this)(BitmapDrawable(binding.root.resources, it)) } },
        )
        uiConfigUtil.applyPrimaryTextStyle(binding.tvTitle)
        uiConfigUtil.applySecondaryTextStyle(binding.tvDesc)
        uiConfigUtil.applyHintTextStyle(binding.tvStatusOuter)
        uiConfigUtil.applyHintTextStyle(binding.tvStatus)
        uiConfigUtil.styleLoadingText(binding.loadingOverlay.hvLoadingText)
    }

    override fun logStop() {
        logDebug("0ec09e7b7b82f3eed92fcf7cbd74c77eeb58b0cac8e442180de030f83bac5793")
        // The stop callback is used to start preloading in the view model.
        viewModel.startPreload()
    }

    internal fun renderCaptureState(state: DocCaptureUIState) {
        // The state's class name is appended to the message, so each render logs which state
        // arrived.
        logDebug("ed6dcbbf598809851a9a99fe5c7486d2acfead7d78aa8366399c939eaf3d1fe1${state::class.simpleName}")
        when (state) {
            is DocCaptureUIState.BarcodeScanning -> {
                // Barcode scanning swaps the title and description for the barcode overlay and the
                // outer status line. The views keep their layout space because they are set
                // INVISIBLE, not GONE.
                binding.ivBarcodeOverlay.visibility = View.VISIBLE
                binding.tvTitle.visibility = View.INVISIBLE
                binding.tvDesc.visibility = View.INVISIBLE
                binding.tvStatusOuter.text = viewModel.captureConfig.value.scanningBarcode
                binding.tvStatusOuter.visibility = View.VISIBLE
                setCaptureButtonEnabled(false)
            }

            is DocCaptureUIState.Idle -> setCaptureButtonEnabled(false)
            is DocCaptureUIState.Detecting -> {
                val statusText = state.text
                logDebug("26a323d43f19ff477aa11f6e9abc5c8d6c2f374ec5b61e273f746824456129bc${state.detectState::class.simpleName}")
                // Stub resets to the not-found message, Ready enables capture, and every other
                // detect state colours the overlay from whether a card was detected.
                when (state.detectState) {
                    is DocDetectState.Stub -> {
                        resetViews()
                        val text = viewModel.captureConfig.value.docNotFound
                        // Barcode-only mode shows status in the inner tvStatus; otherwise it uses
                        // tvStatusOuter. The two visibility lines below keep only the chosen one
                        // shown.
                        if (viewModel.docCapture.docConfig.isBarcodeOnly) binding.tvStatus.text =
                            text else binding.tvStatusOuter.text = text
                        binding.tvStatus.isVisible = viewModel.docCapture.docConfig.isBarcodeOnly
                        binding.tvStatusOuter.isVisible =
                            !viewModel.docCapture.docConfig.isBarcodeOnly
                    }

                    is DocDetectState.Ready -> {
                        resetViews()
                        // The placement guide is shown only when the overlay is enabled. Its
                        // translationY is reset first, so it starts from its laid-out position.
                        if (viewModel.docCapture.enableOverlay) {
                            binding.ivPlacementGuide.translationY = 0f
                            binding.ivPlacementGuide.isVisible = true

                            binding.tvHint.isVisible = true
                            // The guide is set GONE only after hidePlacementGuide returns inside
                            // the launched coroutine.
                            launchWhenAttached {
                                hidePlacementGuide()
                                binding.ivPlacementGuide.isGone = true
                            }
                        }
                        setCaptureButtonEnabled(true)
                    }

                    else -> {
                        // CardDetected gives SUCCESS and an enabled button. Any other non-Stub,
                        // non-Ready state gives ERROR and a disabled button.
                        val isDetected = state.detectState is DocDetectState.CardDetected
                        if (viewModel.docCapture.docConfig.isBarcodeOnly) binding.tvStatus.text =
                            statusText else binding.tvStatusOuter.text = statusText
                        binding.docOverlay.setStatus(
                            if (isDetected) DocCameraOverlay.Status.SUCCESS else DocCameraOverlay.Status.ERROR,
                        )
                        setCaptureButtonEnabled(isDetected)
                    }
                }
            }

            is DocCaptureUIState.Capturing -> {
                // The capture overlay's text is cleared; the preview overlay is dimmed and the
                // spinner shown.
                captureOverlay.value.showText(null)
                binding.docOverlay.setDimmed(true)
                val overlay = captureOverlay.value
                overlay.overlay.visibility = View.VISIBLE
                // bringToFront keeps the loading overlay above the preview and the cutout overlay
                // while capturing.
                overlay.overlay.bringToFront()
                overlay.spinner.startAnimation(ViewUtils.rotateAnimation.value)
                binding.tvStatus.isVisible = false
                setCaptureButtonEnabled(false)
            }

            is DocCaptureUIState.CaptureCompleted, DocCaptureUIState.Completed -> {
                // Both completion states undim the cutout, hide the loader and keep the button
                // disabled.
                binding.docOverlay.setDimmed(false)
                captureOverlay.value.hide()
                setCaptureButtonEnabled(false)
            }

            is DocCaptureUIState.AutoCaptureCountdown -> {
                binding.tvStatus.isVisible = true
                binding.docOverlay.setStatus(DocCameraOverlay.Status.SUCCESS)
                val text = viewModel.captureConfig.value.autoCaptureWait
                // The countdown text is the configured wait text, a space and the seconds left, so
                // a wait text of "Hold" with 3 seconds gives "Hold 3".
                binding.tvStatus.text =
                    "${text} ${state.secondsRemaining}"
            }

            is DocCaptureUIState.BarcodeDetected -> {
                // A scanned barcode hides the scanning overlay and placement guide and shows the
                // checkmark. The description is made invisible, and the outer status line shows
                // the scanned message.
                binding.ivBarcodeOverlay.isGone = true
                binding.ivPlacementGuide.isGone = true
                binding.ivBarcodeCheckmark.isVisible = true
                binding.tvDesc.isInvisible = true
                binding.tvStatusOuter.text = viewModel.captureConfig.value.barcodeScanned
                binding.tvStatusOuter.isVisible = true
                binding.tvHint.isGone = true
                binding.tvStatus.isGone = true
            }

            is DocCaptureUIState.BarcodeTimedOut -> resetViews()
            is DocCaptureUIState.Error -> setCaptureButtonEnabled(true)
            else -> {}
        }
    }

    /**
     * Restores the default detection layout: barcode views and both status lines are hidden, and
     * the hint is shown.
     */
    private fun resetViews() {
        binding.ivBarcodeCheckmark.isGone = true
        binding.ivBarcodeOverlay.isGone = true
        binding.tvHint.isVisible = true
        binding.tvStatus.isGone = true
        binding.tvStatusOuter.isGone = true
        // When isTextHidden is set, the title and description stay invisible but keep their space.
        // Otherwise the description text is restored from the module state, since barcode states
        // may have replaced what is shown.
        val isTextHidden = viewModel.docCapture.docConfig.isTextHidden
        binding.tvTitle.isInvisible = isTextHidden
        if (!isTextHidden) {
            binding.tvDesc.text = state.desc
        }
        binding.tvDesc.isInvisible = isTextHidden
    }

    private fun setCaptureButtonEnabled(enabled: Boolean) {
        // In barcode-only mode the button is left as setupViews made it, so every enable or
        // disable call is skipped.
        if (viewModel.docCapture.docConfig.isBarcodeOnly) return
        binding.ivCaptureButton.isEnabled = enabled
        binding.ivCaptureButton.setImageResource(
            if (enabled) R.drawable.hk_camera_button else R.drawable.hk_camera_button_disabled,
        )
    }

    // Tag is the calling class name, cleaned up and limited to 23 characters before API 26.
    private fun logTag(): String {
        // The tag comes from the first stack trace element's simple class name. It falls back to
        // this class's canonical name, then to "N/A".
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: DocCaptureView::class.java.canonicalName
            ?: "N/A"
        // Any anonymous class suffix matched by the pattern is removed from the tag.
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) tag = matcher.replaceAll("")
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag = tag.substring(0, 23)
        return tag
    }

    private fun logDebug(message: String) {
        // Each message is logged at DEBUG level through HyperLogger and prefixed with the tag and
        // " - ".
        MessageLogUtil.logMessage(
            StringBuilder().append(logTag()).append(" - "),
            message,
            " ",
            HyperLogger.getInstance(),
            HyperLogger.Level.DEBUG,
        )
        if (!FeatureFlags.lazyFalse) {
            // runCatching absorbs any failure of the reflective AppGlobals lookup and the cast, so
            // logging never throws here.
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            // Both the logcat flag and a package name containing "co.belrabex" are required.
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                logTag()
            }
        }
    }

}
