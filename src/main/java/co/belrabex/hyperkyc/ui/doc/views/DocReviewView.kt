/*
 * Shows a captured document for review before it is submitted. The lifecycle hooks style the two
 * buttons, fill the title, description and button labels from the Review state, open the image at
 * its path, attach debounced handlers for submit, retake and page navigation, and start observing
 * review state through launchWhenAttached. Each hook first writes a debug line through logDebug,
 * which builds its tag from the current stack trace with debugTag.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.app.Application
import android.os.Build
import co.belrabex.hyperkyc.FeatureFlags
import co.belrabex.hyperkyc.MessageLogUtil
import co.belrabex.hyperkyc.PageViewerBinding
import co.belrabex.hyperkyc.PdfPageViewerBase
import co.belrabex.hyperkyc.StackTraces
import co.belrabex.hyperkyc.ClassNamePatterns
import co.belrabex.hyperkyc.setDebouncedClick
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.doc.DocVM
import co.belrabex.hyperkyc.ui.doc.models.DocModuleState
import co.belrabex.hyperlogger.HyperLogger

internal class DocReviewView(
    binding: PageViewerBinding,
    viewModel: DocVM,
    private val state: DocModuleState.Review,
    uiConfigUtil: ThemeStyler
) : PdfPageViewerBase(binding, viewModel, uiConfigUtil) {

    /**
     * Passing the factory as the lazy initializer means the overlay is created only when its value
     * is first read, not when the view is built.
     */
    internal val lazyImageLoader = lazy(ProcessingOverlayFactory(binding))
    internal var hasLoaded = false

    override fun logStart() {
        logDebug(" - 4cb72edb38781871458811c08438464ddc41b3bae5c0c2f81765c287627cc36f ")
        super.logStart()
        ThemeStyler.applyButtonStyle(uiConfigUtil, binding.btnPrimary)
        uiConfigUtil.applyButtonTheme(binding.btnSecondary)
    }

    override fun setupViews() {
        logDebug(" - 8cd9b9d353c95aed146327077380ffc4ca3ff233a3f843a461f323894ec8e906 ")
        binding.tvTitle.text = state.title
        binding.tvDescription.text = state.description
        binding.btnPrimary.text = state.submitButtonText
        binding.btnSecondary.text = state.retakeButtonText
        // The image is opened only after the text fields are filled from the same Review state.
        openDocument(state.imagePath)
    }

    override fun setupListeners() {
        logDebug(" - 6c4c412cbace7055d0a0826327add429bdfdd53ca9c6714a1578181df2c8ceee ")
        binding.btnPrimary.setDebouncedClick(ImageSubmitClick(this))
        binding.btnSecondary.setDebouncedClick(RetryCaptureOnceClick(this))
        binding.fabPrevious.setDebouncedClick(PreviousPageClick(this))
        binding.fabNext.setDebouncedClick(NextPageClick(this))
    }

    override fun observeState() {
        logDebug(" - c27c824646ed0dfad794f894e98929c5093c464241477a0190d28b0d4e12d667 ")
        launchWhenAttached { observeReviewState() }
    }

    // Inlined so that the stack-trace based tag resolves to the calling method's class.
    @Suppress("NOTHING_TO_INLINE")
    private inline fun logDebug(message: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        val tag = debugTag()
        MessageLogUtil.logMessage(builder, tag, message, logger, level)
        // The package name is read by reflection through AppGlobals. Any failure, such as a
        // missing class or a null application, is caught by runCatching and gives the empty
        // default.
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                val application = Class.forName("android.app.AppGlobals")
                    .getMethod("getInitialApplication")
                    .invoke(null)
                (application as Application).packageName
            }.getOrDefault("")
            // The package name check only passes when it contains "co.belrabex".
            if (FeatureFlags.lazyInverse && packageName!!.contains("co.belrabex")) {
                // The tag is resolved again here but not used further.
                debugTag()
            }
        }
    }

    @Suppress("NOTHING_TO_INLINE")
    private inline fun debugTag(): String {
        // The class name is cut to its simple name, so "a.b.DocReviewView" becomes
        // "DocReviewView". If there is no stack element, the canonical name is used instead, and
        // "N/A" is used if that is null too.
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
            ?: DocReviewView::class.java.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        // Every match of ClassNamePatterns.anonymousClass is removed; the tag is left unchanged when nothing
        // matches.
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        // Log tags are limited to 23 characters before API 26.
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            // For example, a 30-character tag on API 25 is cut to its first 23 characters, while
            // API 26 and later keep all 30.
            tag = tag.substring(0, 23)
        }
        return tag
    }
}
