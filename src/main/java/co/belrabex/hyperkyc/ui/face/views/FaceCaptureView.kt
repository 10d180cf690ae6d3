/*
 * Runs the selfie capture screen. It styles the views from theme config, maps the on-screen cutout
 * into camera frame coordinates to build a face camera controller, and logs touch-downs for
 * analytics. setupViews resets the tracker flags and applies colors, then posts startCamera so
 * that the cutout has been measured before it is read. startCamera gives the controller to the
 * view model and starts the timed selfie overlay. The capture button's enabled flag is the shared
 * state: setCaptureEnabled and showLoader set it, onCaptureTouch uses it up once per tap, and
 * dispatchTouch reports it.
 */
package co.belrabex.hyperkyc.ui.face.views

import android.app.Application
import android.content.res.ColorStateList
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import co.belrabex.hyperkyc.AppContext
import co.belrabex.hyperkyc.BaseBindingView
import co.belrabex.hyperkyc.CameraBinding
import co.belrabex.hyperkyc.FaceDetectorConfig
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.SelfieClick
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.ViewUtils
import android.graphics.drawable.BitmapDrawable
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.face.FaceCaptureViewModel
import co.belrabex.hyperkyc.ui.face.controllers.FaceCameraController
import co.belrabex.hyperkyc.ui.face.models.FaceEvent
import coil.Coil
import coil.request.ImageRequest
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.delay
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * setupViews, setupListeners, observeState, prepare, start, stop and cleanup override
 * BaseBindingView hooks, so their order of calls comes from the base class.
 */
internal class FaceCaptureView(
    binding: CameraBinding,
    viewModel: FaceCaptureViewModel,
    uiConfigUtil: ThemeStyler
) : BaseBindingView<CameraBinding>(binding, viewModel, uiConfigUtil) {

    /**
     * The loader views are created on the first read of value, so a screen that never shows or
     * hides the loader never builds them; a call to hideLoader alone also creates them.
     */
    val loaderLazy = lazy(LoadingOverlayFactory(binding))

    override fun setupViews() {
        debugLog("615d63b291fc2f476bac2adc65a62113c0e101601c23bcafaddeffae323230a3")
        val tracker = viewModel.analyticsTracker
        // Clears each "has tracked" flag so that every one-time analytics event can fire again for
        // this visit to the screen.
        tracker.screenLoadTime = System.currentTimeMillis()
        tracker.captureElapsedTime = 0L
        tracker.hasTrackedFaceDetected = false
        tracker.hasTrackedFaceLost = false
        tracker.hasTrackedCaptureTap = false
        tracker.hasTrackedAutoCapture = false
        tracker.hasTrackedCaptureResult = false
        // timeSpent is the gap between screenLaunchTime, which is set elsewhere, and the moment
        // this screen finishes its setup.
        tracker.trackEvent("Selfie - Capture Screen Load Success",
            "timeSpent" to System.currentTimeMillis() - tracker.screenLaunchTime
        )
        binding.cutoutOverlay.setOverlayColor(uiConfigUtil.getBackgroundColor(binding.root.context))
        // Each callback wraps a non-null bitmap in a BitmapDrawable and passes it to the setter
        // returned by backgroundDrawableSetter or customBackgroundSetter; a null bitmap is
        // ignored.
        uiConfigUtil.applyBackgroundWithImage(
            binding.root,
            { bitmap -> bitmap?.let { backgroundDrawableSetter()(BitmapDrawable(binding.root.resources, it)) } },
            { bitmap -> bitmap?.let { customBackgroundSetter()(BitmapDrawable(binding.root.resources, it)) } }
        )
        binding.tvStatus.text = viewModel.statusTexts.value.positionFace
        val alertText = viewModel.alertText
        debugLog("23a8f9053c7191d1bfa6ecc9b4e7b134730f5c5f99b4a2b92c67ab54138ada62${viewModel.faceConfig.showAlertTextBox}090cedd416cfec3ddeeeb5878812f82400518be744eeaeb4ad65c75155530934$alertText")
        // The alert box is shown only when config allows it and the text has a non-blank
        // character; otherwise its visibility stays as the layout set it.
        if (viewModel.faceConfig.showAlertTextBox && !alertText.isNullOrBlank()) {
            binding.tvAlertText.text = alertText
            binding.tvAlertText.visibility = View.VISIBLE

        }
        // INVISIBLE keeps the button's layout space in auto-capture mode, and because isVisible is
        // false, dispatchTouch never counts taps there as button presses.
        binding.ivCaptureButton.visibility = if (viewModel.faceConfig.shouldAutoCapture) View.INVISIBLE else View.VISIBLE
        // Starting disabled means onCaptureTouch fires no capture until something enables the
        // button.
        setCaptureEnabled(false)
        // A stronger dim color is used when zoom is on by default or any camera probe is enabled;
        // a null probe config counts as not enabled.
        val bgColorRes = if (viewModel.faceConfig.zoomByDefault || viewModel.configHolder.value.remoteConfig.cameraProbeConfig?.isAnyProbeEnabled == true) {
            R.color.hk_processing_overlay_background_80
        } else {
            R.color.hk_black_trans_50
        }
        binding.cutoutOverlay.setDimmedOverlayColor(ContextCompat.getColor(binding.root.context, bgColorRes))

        // Post so the cameraContainer has a valid layout before camera startup
        binding.cameraContainer.post { startCamera() }

    }

    override fun setupListeners() {
        debugLog("f54160780d4dafa41b923119cb7083ee15b6520d4d42bb38dd92d27712b1cbb2")
        binding.ivCaptureButton.setOnTouchListener { view, event ->
            onCaptureTouch(view, event)
        }
        setRootTouchListener()
    }

    override fun observeState() {
        debugLog("29cbcc774c48ee723fa79aef6f37610ba0665a122413b63ba57cef2a33a87d29")
        // The two collectors run in separate coroutines, so one waiting on its state does not
        // block the other.
        launchOnLifecycle {
            observeCaptureState(this@FaceCaptureView)
        }
        launchOnLifecycle {
            observeNetworkState(this@FaceCaptureView)
        }

    }

    private fun startCamera() {
        val container = binding.cameraContainer
        debugLog("55cc99c2f47a7767962d62324fc5788766b4e02ef1b6c3d4d6d36959126af75f${container.width}d73ecdd079e5140f7829bf471e369ba3982e0d1e95f066281d57234349a530e6${container.height}")
        debugLog("1c48efdd941b15e4e4df716702483fc8aa9ed51a549e8ff8db4dba4e34f231f0")

        // Log cutoutOverlay bounds
        val cutout = binding.cutoutOverlay
        debugLog("799adbbca00509fb16be2aeedef6c5032777e6566dfbdf45118d3c26de83a155${cutout.width}fc191eafd9c50bef4eed244d249529de9980ffa2404607c0f98eac44c8da7728${cutout.height}")
        // The cutout's area of interest is in view pixels and must be converted into frame
        // coordinates for the detector.
        val aoi = cutout.getAreaOfInterest()
        val screenWidth = cutout.width
        val screenHeight = cutout.height

        // The mapping assumes a 480 by 640 frame, so the target rect is only correct for frames of
        // that size.
        val imageWidth = 480f
        val imageHeight = 640f
        // Scale image to fit into screen (centerCrop logic)
        val scale = maxOf(
            screenWidth / imageWidth, screenHeight / imageHeight
        )
        val scaledImageWidth = imageWidth * scale
        val scaledImageHeight = imageHeight * scale
        val offsetX = (scaledImageWidth - screenWidth) / 2f
        val offsetY = (scaledImageHeight - screenHeight) / 2f

        // Example: a 1080x1920 cutout view gives scale max(2.25, 3) = 3, a scaled frame of
        // 1440x1920, offsetX 180 and offsetY 0; an AOI left of 140 then maps to (140+180)/3 ≈
        // 106.7 in the frame.
        val finalAoi = RectF(
            ((aoi.left + offsetX) / scale), ((aoi.top + offsetY) / scale), ((aoi.right + offsetX) / scale), ((aoi.bottom + offsetY) / scale)
        )

        debugLog("3e081c7d1ece53b8607f54ba889cf301cdf2c70dab1bd04d9e928d67ecd6c30b${finalAoi.left.toInt()}042b15f524559296cba7ac8b01baad0138f543990c244892afab4448fa94a48d${finalAoi.top.toInt()}70a5a9671a95639a72f633c74541765925a76aebab928a6be0218c0dffa1f44e${finalAoi.right.toInt()}dc108b50a96387f52d8890e62c419a8134ac41f5044ae1b5ae59472976fdcac7${finalAoi.bottom.toInt()}")
        // Throws IllegalStateException when the root has no lifecycle owner in its view tree, so
        // the camera cannot start.
        val owner = binding.root.findViewTreeLifecycleOwner() ?: error("LifecycleOwner not attached to view tree")

        val faceController = FaceCameraController(
            owner, container, viewModel.faceConfig, detectorConfig = FaceDetectorConfig(
                targetRect = finalAoi,
                checkFaceTilt = viewModel.captureState.enableLookStraight,
                faceTiltAngle = viewModel.captureState.faceConfig.faceTiltAngle.takeIf { it > 0 } ?: 15,
                checkFaceCenter = false,
                isBackCamera = viewModel.captureState.faceConfig.isDefaultCameraBack
            )
        )
        debugLog("ef1d4467a863cf0320eafa5061fc738852ce27f9f7b85622c59007e042d099fb")
        // Once the controller is attached, the overlay is brought above the camera preview and
        // undimmed before setupOverlay runs.
        viewModel.attachCamera(faceController)
        binding.cutoutOverlay.bringToFront()
        binding.cutoutOverlay.isDimmed = false
        setupOverlay()
    }


    /**
     * Every touch-down is logged before the enabled check, so a tap on a disabled button is
     * reported as "disabled". Disabling the view first means repeat taps during a capture send no
     * second ManualCaptureTriggered. Returning true consumes only the tap that triggered a
     * capture.
     */
    private fun onCaptureTouch(
        view: View,  event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            dispatchTouch(event.rawX, event.rawY)
            if (view.isEnabled) {
                view.isEnabled = false
                debugLog("7c49ef159dabe6b732b82985ed74446f8bb67c99d6b091c9caf7703a1f333865")
                viewModel.handleEvent(FaceEvent.ManualCaptureTriggered)
                return true
            }
        }
        return false
    }

    /**
     * Logs touch-downs anywhere on the root and returns false so the event still reaches other
     * handlers.
     */
    private fun onPreviewTouch(view: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            dispatchTouch(event.rawX, event.rawY)
        }
        return false // lets normal click behavior continue
    }

    /**
     * The dark mode flag is set before super.start and cleared before super.stop, so the base
     * class sees the value for this screen.
     */
    override fun start() {
        debugLog("f7d7afcea259f21266f768c4c55031073589dcdd76232e6a08046080736164be")
        uiConfigUtil.isDarkMode = true
        super.start()
    }

    override fun stop() {
        debugLog("aacc45c0c6002b4f070c4a876552e6f80c3708f6effc0fbac031d69464cb3659")
        uiConfigUtil.isDarkMode = false
        super.stop()
    }

    override fun prepare() {
        debugLog("6d966f2fe624b4b2956e849647750e946cac724380c6cfa7ebad2455a1df744f")
        uiConfigUtil.applyHintTextStyle(binding.tvStatus)
        binding.ivCaptureButton.apply {
            // The button image is chosen from the enabled state at the time prepare runs; a blank
            // or missing URL falls back to tinting with the configured capture button color, if it
            // parses.
            val captureBtnUrl = when {
                isEnabled -> uiConfigUtil.uiConfig.gradient?.captureScreenEnabledButtonGradient?.imageUrl
                else -> uiConfigUtil.uiConfig.gradient?.captureScreenDisabledButtonGradient?.imageUrl
            }

            if (captureBtnUrl.isNullOrBlank()) {
                val fallbackCaptureButtonColor = uiConfigUtil.uiConfig.colors?.captureButtonColor
                    ?.let { ThemeStyler.parseColorOrNull(it) }
                fallbackCaptureButtonColor?.let {
                    ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(it))
                }
            } else {
                // Coil loads the URL asynchronously straight into this ImageView.
                val imageRequest = ImageRequest.Builder(context).data(captureBtnUrl).target(this).build()
                Coil.imageLoader(context).enqueue(imageRequest)
            }
        }

        uiConfigUtil.applyCaptionTextStyle(binding.faceProgressOverlay.hvLoadingText)
        val captionTextView = binding.tvAlertText
        // Color
        uiConfigUtil.uiConfig.colors?.alertTextBoxTextColor
            ?.let { ThemeStyler.parseColorOrNull(it)?.let(captionTextView::setTextColor) }

        uiConfigUtil.uiConfig.fontSize?.alertTextBoxTextSize
            ?.let { captionTextView.textSize = it.toFloat() }
        // Background + border
        captionTextView.background?.let { bg ->
            (bg as? GradientDrawable)?.also { drawable ->

                uiConfigUtil.uiConfig.colors?.alertTextBoxBackgroundColor

                    ?.let { ThemeStyler.parseColorOrNull(it)?.let(drawable::setColor) }

                uiConfigUtil.uiConfig.colors?.alertTextBoxBorderColor?.let { hex ->

                    ThemeStyler.parseColorOrNull(hex)?.let { color ->

                        val strokePx = (1f * AppContext.appCtx.resources.displayMetrics.density).toInt()

                        drawable.setStroke(strokePx, color)

                    }

                }

            }

        }

        // Font / weight
        uiConfigUtil.applyTypeface(
            captionTextView, uiConfigUtil.uiConfig.font?.alertTextBoxTextFont, uiConfigUtil.uiConfig.fontWeight?.alertTextBoxTextWeight
        )

        // Optional: line-height
        ThemeStyler.applyLineHeight(
            captionTextView, uiConfigUtil.uiConfig.lineHeight?.alertTextBoxTextLineHeight
        )

        // Optional: letter spacing
        ThemeStyler.applyLetterSpacing(
            captionTextView, uiConfigUtil.uiConfig.characterSpacing?.alertTextBoxTextCharSpacing
        )
    }
    /**
     * Disables capture, dims the cutout, sets the loader text, then shows the overlay above other
     * views and starts the rotating spinner.
     */
    fun showLoader() {
        debugLog("043a8dfae1dd1b8ce90a22e3f92d68a22d1126b16191f0b35ba4554df21e6bca")
        setCaptureEnabled(false)
        binding.cutoutOverlay.isDimmed = true
        loaderLazy.value.showText(viewModel.statusTexts.value.loaderDesc)
        with(loaderLazy.value) {
            overlay.isVisible = true
            overlay.bringToFront()
            spinner.startAnimation(ViewUtils.rotateAnimation.value)
        }
    }

    /**
     * Only hides the loader; the capture button stays disabled and the cutout stays dimmed until
     * other code changes them.
     */
    fun hideLoader() {
        debugLog("af0b708ff552088088a745b212fda324e6e1cc81f84c0926a94ec532b9c5e220")
        loaderLazy.value.hide()
    }

    private fun setRootTouchListener() {
        binding.root.setOnTouchListener(::onPreviewTouch)
    }


    /**
     * x and y are raw screen coordinates. Positions are reported relative to the root view, and
     * distance is measured from the button's center. Example: root at (0,72), a 200x200 button at
     * (440,1600) with center (540,1700), and a tap at (550,1690) give x 550, y 1618, distance
     * round(hypot(-10,10)) = 14, centerY 1628, and buttonType "capture" when enabled.
     */
    fun dispatchTouch(x: Float, y: Float) {
        val location = IntArray(2)
        binding.root.getLocationOnScreen(location)
        val captureButton = binding.ivCaptureButton
        val buttonLocation = IntArray(2)
        captureButton.getLocationOnScreen(buttonLocation)
        val btnAbsX = buttonLocation[0] + captureButton.width / 2f
        val btnAbsY = buttonLocation[1] + captureButton.height / 2f

        // The hit test includes the button's edges and needs the button to be VISIBLE.
        val wasCaptureButtonPressed = captureButton.isVisible && x in buttonLocation[0].toFloat()..(buttonLocation[0] + captureButton.width).toFloat() && y in buttonLocation[1].toFloat()..(buttonLocation[1] + captureButton.height).toFloat()
        val buttonTappedState = when {
            wasCaptureButtonPressed -> if (captureButton.isEnabled) "capture" else "disabled"
            else -> null
        }
        viewModel.analyticsTracker.trackClick(
            SelfieClick(
                x = (x - location[0]).roundToInt(),
                y = (y - location[1]).roundToInt(),
                distance = hypot((btnAbsX - x), (btnAbsY - y)).roundToInt(),
                centerX = (btnAbsX - location[0]).roundToInt(),
                centerY = (btnAbsY - location[1]).roundToInt(),
                captureButtonClicked = wasCaptureButtonPressed.takeIf { it },
                buttonType = buttonTappedState
            )
        )
    }

    /**
     * Does nothing unless the overlay is enabled. Otherwise it clips the selfie overlay to the
     * cutout with a 10 dp corner radius, shows it above other views, and hides it after
     * overlayDuration in a lifecycle-bound coroutine.
     */
    private fun setupOverlay() {
        debugLog("1b5e273009f89e13decff4e2c0bf1914eea5cbea67df5ef52dc724d8dc6e0cf6${viewModel.captureState.enableOverlay}")

        if (!viewModel.captureState.enableOverlay) {
            debugLog("3204a5090a099814ea689d10d3efd070ebb200c6d7720e5a36171f151ab7113d")
            return
        }

        val radiusPx = 10 * binding.root.context.resources.displayMetrics.density
        val realImageView: ImageView = binding.ivSelfieOverlay
        binding.cutoutOverlay.applyCircleOutline(realImageView, radiusPx)

        binding.ivSelfieOverlay.isVisible = true
        binding.ivSelfieOverlay.bringToFront()
        val overlayDurationMillis = viewModel.faceConfig.overlayDuration
        debugLog("0319b24c60163cbf56e375c8150db6939c99523b74db222dcb4a75a813fd4cf8${overlayDurationMillis}f785c3ce1d580c8f22c1db8a14cf1268e44279ff5d461361dbbfaf19e8b11578")

        launchOnLifecycle {
            // A duration of zero or less returns at once, so the overlay is hidden straight away.
            delay(overlayDurationMillis)
            binding.ivSelfieOverlay.isVisible = false
        }
    }

    /**
     * The enabled flag and the drawable change together, so the button's look always matches
     * whether onCaptureTouch will act.
     */
    fun setCaptureEnabled(enabled: Boolean) {
        debugLog("a3380ece33f75ffe18ff7ce795a3175391f2ae3067cd552d4d8d8c304566e3ba$enabled")
        binding.ivCaptureButton.isEnabled = enabled
        binding.ivCaptureButton.setImageResource(
            if (enabled) R.drawable.hk_camera_button
            else R.drawable.hk_camera_button_disabled
        )
    }

    /**
     * Has nothing to release beyond logging.
     */
    override fun cleanup() {
        debugLog("7960aa40b6d8ebe9c8fd2203122cf4f1e705f2ad6a4caf67e656fff5965aec05")

    }

    /**
     * Every message goes to MessageLogUtil, tagged with the calling class.
     */
    private fun debugLog(message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        // A new StringBuilder is passed on each call, so no buffer is shared between messages.
        MessageLogUtil.logMessage(StringBuilder(), logTag(), " - $message ", logger, level)
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag is resolved again for local debug builds; nothing further is written here.
                logTag()
            }
        }
    }

    /**
     * The tag is the simple class name of the first stack trace element. If that is unavailable it
     * falls back to the canonical class name, then to "N/A". Text that matches the anonymous class
     * pattern is removed.
     */
    private fun logTag(): String {
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: FaceCaptureView::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Below API 26, Android log tags are limited to 23 characters, so a 30-character tag keeps
        // only its first 23.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        return tag
    }


}
