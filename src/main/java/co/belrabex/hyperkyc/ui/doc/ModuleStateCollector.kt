/*
 * Turns each navigation result from the navigator into the screen shown inside the doc fragment.
 * emit logs the state id, then detaches the fragment's current webSession and clears it. States
 * without a view go straight to fragment.renderState. For Instructions, Capture, Review and Retake
 * it inflates the matching layout, resolves the child views into a binding, builds the screen,
 * attaches it and stores it as the new webSession, so the next emit will detach it.
 * fragment.animateTransitions is set from the result's direction before any inflation.
 */
package co.belrabex.hyperkyc.ui.doc

import android.app.Application
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings

import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.LoadingOverlayBinding
import co.belrabex.hyperkyc.DocCaptureBinding
import co.belrabex.hyperkyc.DocInstructionsBinding
import co.belrabex.hyperkyc.DocInstructionsScreen
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.NavigationDirection
import co.belrabex.hyperkyc.NavigationResult
import co.belrabex.hyperkyc.PageViewerBinding
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.TopBarBinding
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperkyc.ui.doc.views.DocCameraOverlay
import co.belrabex.hyperkyc.ui.doc.views.DocCaptureView
import co.belrabex.hyperkyc.ui.doc.views.DocReviewView
import co.belrabex.hyperkyc.ui.doc.views.RetakeView
import co.belrabex.hyperlogger.HyperLogger

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Renders each module state the navigator emits: logs it, releases the screen bound to
 * the previous state and inflates and binds the view for the new one.
 */
internal class ModuleStateCollector(
    private val scope: CoroutineScope,
    private val fragment: DocFragment,
) : FlowCollector<NavigationResult<DocModuleState>> {
    /**
     * Called once per non-null result, in emission order, because collect delivers values to this
     * collector one at a time.
     */
    override suspend fun emit(value: NavigationResult<DocModuleState>) {
        // Log tag: caller's simple class name without anonymous suffix, at most 23 chars before API 26.
        fun classTag(fallback: String): String = run {
            // Takes the class name from the first stack trace element StackTraces reports; when
            // that is null the caller's fallback, a canonical class name or "N/A", is used as
            // given.
            val cls = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className
            // Keeps only the simple name, so "x.y.Foo$1" becomes "Foo$1" before the
            // anonymous-class pattern is applied.
            var name = cls?.substringAfterLast('.') ?: fallback
            name = ClassNamePatterns.anonymousClass.matcher(name).replaceAll("")
            // For example, a 30-character name on API 25 keeps its first 23 characters, while on
            // API 26 and above it is kept whole.
            if (name.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) name.substring(0, 23) else name
        }
        fun initialAppPackageName(): String = try {
            // getInitialApplication is static, so it is invoked with a null receiver; any failure,
            // including the cast to Application, is caught and an empty string is returned.
            val app = Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication").invoke(null) as Application
            app.packageName
        } catch (e: Throwable) { "" }

        // The prefix is the tag followed by " - ", and the state id is appended to the fixed
        // message string with no separator.
        MessageLogUtil.logMessage(StringBuilder().append(classTag(scope::class.java.canonicalName ?: "N/A")).append(" - "), "c8735fb3eadbcf03d06e558c6bd7de57dc2475c157e4eec4434ef8041810c7c5${value.state.stateId}", " ", HyperLogger.getInstance(), HyperLogger.Level.DEBUG)

        if (!FeatureFlags.lazyFalse) {
            val packageName = initialAppPackageName()
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Results are unused here.
                classTag(scope::class.java.canonicalName ?: "N/A"); value.state.stateId
            }
        }

        val state = value.state
        // Same log pattern as above, but DocFragment's canonical name is the fallback tag instead
        // of the scope's class.
        MessageLogUtil.logMessage(StringBuilder().append(classTag(DocFragment::class.java.canonicalName ?: "N/A")).append(" - "), "21177c869d9619a8f86dbada28997950db6a4f4c184f4f3ec3fa64320d512e2b${state.stateId}", " ", HyperLogger.getInstance(), HyperLogger.Level.DEBUG)
        if (!FeatureFlags.lazyFalse) {
            val packageName = initialAppPackageName()
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Results are unused here.
                classTag(DocFragment::class.java.canonicalName ?: "N/A"); state.stateId
            }
        }

        // Release the screen bound to the previous state.
        fragment.webSession?.onDetachLogged()
        // Clearing the reference means a view-less state, or a state that falls into the else
        // branch, leaves no screen stored on the fragment.
        fragment.webSession = null

        // View-less states are handed to the fragment as they are; they do not inflate anything
        // and do not change animateTransitions.
        if (!state.hasView()) {
            fragment.renderState(state)
            return
        }

        // Remember whether this state was reached by moving forward.
        fragment.animateTransitions = value.direction == NavigationDirection.FORWARD

        // Each view branch follows the same order: inflate, bind, build the screen from the view
        // model and UI config, call onAttachLogged, store the screen as webSession, and only then
        // set up the top bar on the new view.
        when (state) {
            is DocModuleState.Instructions -> {
                // findRequiredViewById throws a NullPointerException naming the resource if a view
                // is missing from the inflated layout.
                val view = fragment.inflateContent(R.layout.hk_view_doc_instructions)
                val btnContinue = view.findRequiredViewById<MaterialButton>(R.id.btnContinue)
                val btnUpload = view.findRequiredViewById<MaterialButton>(R.id.btnUpload)
                TopBarBinding.bind(view.findRequiredViewById<View>(R.id.hkLayoutTopBar))
                val lavDocInstructions = view.findRequiredViewById<LottieAnimationView>(R.id.lavDocInstructions)
                // The layout root must be a ConstraintLayout or this cast throws; it is passed
                // twice to the binding, as root and as the layout view.
                val root = view as ConstraintLayout
                val tvSubtitle = view.findRequiredViewById<TextView>(R.id.tvSubtitle)
                val tvTitle = view.findRequiredViewById<TextView>(R.id.tvTitle)
                val binding = DocInstructionsBinding(root, btnContinue, btnUpload, lavDocInstructions, root, tvSubtitle, tvTitle)
                // The screen receives this exact state instance, so it renders the data carried by
                // the emitted result.
                val screen = DocInstructionsScreen(binding, fragment.docViewModel.value, state, fragment.uiConfig.value)
                screen.onAttachLogged()
                fragment.webSession = screen
                fragment.setupTopBar(view)
            }

            is DocModuleState.Capture -> {
                val view = fragment.inflateContent(R.layout.hk_view_doc_capture)
                val cameraPreviewContainer = view.findRequiredViewById<FrameLayout>(R.id.cameraPreviewContainer)
                val loadingOverlay = view.findRequiredViewById<View>(R.id.captureProgressOverlay)
                // The overlay's icon and text are looked up inside the overlay itself, not the
                // whole layout, and the overlay root must be a FrameLayout.
                val loadingOverlayBinding = LoadingOverlayBinding(
                    loadingOverlay as FrameLayout,
                    loadingOverlay.findRequiredViewById<ImageView>(R.id.hv_loading_icon),
                    loadingOverlay.findRequiredViewById<TextView>(R.id.hv_loading_text),
                )
                val docOverlay = view.findRequiredViewById<DocCameraOverlay>(R.id.docOverlay)
                TopBarBinding.bind(view.findRequiredViewById<View>(R.id.hkLayoutTopBar))
                val ivBarcodeCheckmark = view.findRequiredViewById<ImageView>(R.id.ivBarcodeCheckmark)
                val ivBarcodeOverlay = view.findRequiredViewById<ImageView>(R.id.ivBarcodeOverlay)
                val ivCaptureButton = view.findRequiredViewById<ImageView>(R.id.ivCaptureButton)
                val ivPlacementGuide = view.findRequiredViewById<ImageView>(R.id.ivPlacementGuide)
                val root = view as ConstraintLayout
                val tvDesc = view.findRequiredViewById<TextView>(R.id.tvDesc)
                val tvHint = view.findRequiredViewById<TextView>(R.id.tvHint)
                val tvStatus = view.findRequiredViewById<TextView>(R.id.tvStatus)
                val tvStatusOuter = view.findRequiredViewById<TextView>(R.id.tvStatusOuter)
                val tvTitle = view.findRequiredViewById<TextView>(R.id.tvTitle)
                // The argument order must match the DocCaptureBinding constructor; root appears
                // twice here as well.
                val binding = DocCaptureBinding(
                    root, cameraPreviewContainer, loadingOverlayBinding, docOverlay,
                    ivBarcodeCheckmark, ivBarcodeOverlay, ivCaptureButton, ivPlacementGuide, root,
                    tvDesc, tvHint, tvStatus, tvStatusOuter, tvTitle,
                )
                val screen = DocCaptureView(binding, fragment.docViewModel.value, state, fragment.uiConfig.value)
                screen.onAttachLogged()
                fragment.webSession = screen
                fragment.setupTopBar(view)
            }

            is DocModuleState.Review -> {
                // Review and Retake inflate the same layout and use the same PageViewerBinding;
                // only the screen class built from it differs.
                val view = fragment.inflateContent(R.layout.hk_view_doc_result)
                val binding = PageViewerBinding.bind(view)
                val screen = DocReviewView(binding, fragment.docViewModel.value, state, fragment.uiConfig.value)
                screen.onAttachLogged()
                fragment.webSession = screen
                fragment.setupTopBar(view)
            }

            is DocModuleState.Retake -> {
                // Retake reuses the result layout, so a change to hk_view_doc_result affects both
                // this screen and the review screen.
                val view = fragment.inflateContent(R.layout.hk_view_doc_result)
                val binding = PageViewerBinding.bind(view)
                val screen = RetakeView(binding, fragment.docViewModel.value, state, fragment.uiConfig.value)
                screen.onAttachLogged()
                fragment.webSession = screen
                fragment.setupTopBar(view)
            }

            else -> {
                // A state that reports a view but is none of the four handled types is only
                // logged, so nothing is inflated and webSession stays null.
                MessageLogUtil.logMessage(StringBuilder(), classTag(DocFragment::class.java.canonicalName ?: "N/A"), " - 61ac7c6b2cd019b776b8177f943f0b2da5f1985cb2196d4f9271c4a81bcf29e9 ", HyperLogger.getInstance(), HyperLogger.Level.DEBUG)
                if (!FeatureFlags.lazyFalse) {
                    val packageName = initialAppPackageName()
                    if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                        // Result is unused here.
                        classTag(DocFragment::class.java.canonicalName ?: "N/A")
                    }
                }
            }
        }
    }
}

// Looks up a required child view, failing the way generated view bindings do.
private fun <T : View> View.findRequiredViewById(id: Int): T =
    ViewBindings.findChildViewById<T>(this, id)
        ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
