package co.belrabex.hyperkyc.ui.barcode.views

import android.app.Application
import android.os.Build
import android.view.View
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BarcodeScannerBinding
import co.belrabex.hyperkyc.BarcodeViewModel
import co.belrabex.hyperkyc.BaseBindingScreen
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.handleClick
import co.belrabex.hyperkyc.ui.barcode.controllers.BarcodeCameraController
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeModuleState
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeUIEvent
import co.belrabex.hyperkyc.ui.barcode.models.BarcodeUIState
import co.belrabex.hyperkyc.ui.config.applyBackgroundWithImage
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperlogger.HyperLogger
import co.belrabex.hyperlogger.HyperLogger.Level
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * View for the barcode scanner screen.
 * Handles all UI-related concerns using ViewBinding.
 */
internal class BarcodeScannerView(
    binding: BarcodeScannerBinding,
    viewModel: BarcodeViewModel,
    private val scanningState: BarcodeModuleState.Scanning,
    uiConfigUtil: ThemeStyler
) : BaseBindingScreen<BarcodeScannerBinding>(
    binding = binding,
    viewModel = viewModel,
    themeStyler = uiConfigUtil
) {

    override fun setupViews() = bindViews()

    override fun setupListeners() = setupClickListeners()

    override fun setupObservers() = observeState()

    /** The scan screen's UI state as the fragment hands it on: it sets the Skip button. */
    fun onScanModuleState(state: BarcodeUIState) = updateSkipButton(state)
    
    fun bindViews() {
        logDebug(" - d1ac5ad0e37e7c716ef7e529f96bcc903f046c373f8c10abeab6fe0399a8bc1a ")

        // Set overlay color
        binding.squareOverlay.setOverlayColor(themeStyler.getBackgroundColor(binding.root.context))
        
        // Apply background styling
        themeStyler.applyBackgroundWithImage(
            binding.root,
            BackgroundDrawableSetter(this),
            CustomBackgroundSetter(this)
        )
        
        // Set text
        binding.tvTitle.text = scanningState.title
        binding.tvSubtitle.text = scanningState.subtitle
        binding.btnSkip.text = scanningState.skipText
        
        // Initially hide scanning indicator - will be shown after UI setup
        binding.scanningIndicator.visibility = View.GONE
        
        // Wait for view to measure before setting up camera and overlay
        binding.cameraContainer.post {
            // Posted so it runs after layout; the overlay's area of interest and the container
            // size are only valid once measured.
            setupScanArea()
        }
    }
    
    private fun setupScanArea() {
        // Setup camera after layout is measured
        val lifecycleOwner = binding.root.findViewTreeLifecycleOwner()
            ?: error("LifecycleOwner not attached")
        
        // Needs the view tree's lifecycle owner, so the root must be attached by now or this
        // throws.
        val cameraController = BarcodeCameraController(
            lifecycleOwner = lifecycleOwner,
            previewContainer = binding.cameraContainer
        )
        viewModel.setCameraController(cameraController)
        
        // Ensure overlay stays on top
        binding.squareOverlay.bringToFront()
        // Raised after the overlay so the indicator draws above it.
        binding.scanningIndicator.bringToFront()
        
        // Get the scan area from overlay
        val areaOfInterest = binding.squareOverlay.areaOfInterest
        
        // Now set up scanning indicator position and size
        binding.scanningIndicator.apply {
            // Show and position the scanning indicator
            visibility = View.VISIBLE
            translationX = areaOfInterest.left
            translationY = areaOfInterest.top
            
            // Use exact dimensions from areaOfInterest
            val params = layoutParams
            // Truncates fractional pixels, e.g. a height of 240.7 becomes 240.
            params.width = areaOfInterest.width().toInt()
            params.height = areaOfInterest.height().toInt()
            layoutParams = params
            requestLayout()
            
            // Set scanning bounds and schedule the animation
            setScanBounds(areaOfInterest.height().toInt())
            // Bounds are set first so the animation uses the new height.
            scheduleAnimation()
        }
    }
    
    fun observeState() {
        // Returns without collecting when not ready; nothing re-subscribes here, so a later call
        // is needed.
        if (!isReady) return

        val lifecycleOwner = binding.root.findViewTreeLifecycleOwner()
            ?: error("LifecycleOwner not attached")

        lifecycleOwner.lifecycleScope.launch {
            // collectLatest drops work for a superseded state; non-Ready states leave the button
            // as it was.
            viewModel.uiState.collectLatest { uiState ->
                updateSkipButton(uiState)
            }
        }
    }
    
    fun setupClickListeners() {
        binding.btnSkip.handleClick {
            viewModel.sendEvent(BarcodeUIEvent.SkipClicked)
        }
    }

    override fun cleanup() {
        logDebug(" - 25956f9d1d3732c2795c673a7b7ab9dd5b8b0c2b68987f8903a2c729c1d987e2 ")
    }
    
    private fun updateSkipButton(state: BarcodeUIState) {
        binding.btnSkip.apply {
            if (state.showSkip) {
                isEnabled = true
                alpha = 1f
            } else {
                isEnabled = false
                // Alpha 0 hides the button but keeps its layout space, unlike GONE.
                alpha = 0f
            }
        }
    }

    // Inlined so the caller's stack frame determines the tag
    private inline fun logDebug(message: String) {
        val level = Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        MessageLogUtil.logMessage(builder, callerTag(), message, logger, level)

        if (!FeatureFlags.lazyFalse) {
            // Any reflection failure yields an empty name, which fails the contains check below.
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null) as Application
                application.packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag computed for internal builds only
                callerTag()
            }
        }
    }

    // Builds a log tag from the calling class name, limited to 23 chars before API 26
    private inline fun callerTag(): String {
        // Falls back to this class's canonical name, then to "N/A" if that is null.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className
            ?.substringAfterLast('.')
            ?: BarcodeScannerView::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Only before API 26 is the tag cut to 23 chars, e.g. a 30-char name keeps its first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
