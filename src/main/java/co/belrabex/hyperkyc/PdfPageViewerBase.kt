/*
 * Shows a captured document one page at a time. openDocument resets to the first page and starts
 * an off-main-thread load, which goes through loadPage. loadPage either decodes a plain image or
 * opens a PdfRenderer via loadPdf and renders the current page with renderPage. The shared
 * renderer and pageIndex tie these calls together: renderPage yields nothing until loadPdf has
 * succeeded, and logStop releases the renderer. updateAspectRatio fits the image view to a
 * rendered bitmap, and updateNavigation keeps the page label and buttons in step with pageIndex
 * and the page count.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.constraintlayout.widget.ConstraintLayout
import co.belrabex.hyperkyc.ui.config.ThemeStyler
import co.belrabex.hyperkyc.ui.doc.DocVM
import co.belrabex.hyperlogger.HyperLogger
import java.io.File

internal abstract class PdfPageViewerBase(
    binding: PageViewerBinding,
    viewModel: DocVM,
    uiConfigUtil: ThemeStyler
) : BaseDocBindingFragment<PageViewerBinding>(binding, viewModel, uiConfigUtil) {

    /**
     * The open PDF, or null before loadPdf succeeds and after logStop. Only one renderer is held,
     * since loadPdf closes the previous one.
     */
    var renderer: PdfRenderer? = null
    /**
     * Zero-based index of the page to render; the label shows it plus one.
     */
    var pageIndex: Int = 0

    /**
     * Runs at start to give the root view the themed background image.
     */
    override fun logStart() {
        uiConfigUtil.applyBackgroundWithImage(binding.root)
    }

    fun openDocument(imagePath: String) {
        val level = HyperLogger.Level.DEBUG
        val logger = HyperLogger.getInstance()
        val builder = StringBuilder()
        // Tag: caller's simple class name without anonymous-class suffix, capped at 23 chars before API 26
        var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")
            ?.className?.substringAfterLast('.')
            ?: javaClass.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            tag = matcher.replaceAll("")
        }
        if (tag.length > 23 && Build.VERSION.SDK_INT < 26) {
            tag = tag.substring(0, 23)
        }
        // The builder carries the tag and a separator. The message is a fixed marker joined with
        // imagePath, with "null " used if that join yields null.
        MessageLogUtil.logMessage(
            builder.append(tag).append(" - "),
            StringConcatUtil.concat("c93d89d3ddcb7718a38449a75aa37ca192a5044c4abeefd1286aa1a365a9f062", imagePath)
                ?: "null ",
            " ",
            logger,
            level
        )
        if (!FeatureFlags.lazyFalse) {
            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            // Tag is recomputed only for co.belrabex host apps with debug logging on
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                var debugTag = StackTraces.firstStackTraceElement("getStackTrace(...)")
                    ?.className?.substringAfterLast('.')
                    ?: javaClass.canonicalName
                    ?: "N/A"
                val debugMatcher = ClassNamePatterns.anonymousClass.matcher(debugTag)
                if (debugMatcher.find()) {
                    debugTag = debugMatcher.replaceAll("")
                }
                if (debugTag.length > 23 && Build.VERSION.SDK_INT < 26) {
                    debugTag.substring(0, 23)
                }
            }
        }
        // Reset before loading so that a newly opened document starts at its first page instead of
        // the index left from the previous one.
        pageIndex = 0
        // The page is loaded off the main thread; a file that cannot be shown gets the error
        // icon, and a PDF of several pages gets the page switcher.
        launchWhenAttached { ImageLoadLambda(true, this@PdfPageViewerBase, imagePath).invoke(this) }
    }

    /**
     * Final, so every subclass keeps this cleanup. Clearing the view drops the shown bitmap, and
     * nulling renderer makes renderPage return null and getPageCount return 0 afterwards.
     */
    final override fun logStop() {
        binding.ivCapturedImage.setImageDrawable(null)
        renderer?.close()
        renderer = null
    }

    /**
     * Closes any earlier renderer first, so switching files does not leak it.
     */
    fun loadPdf(pdfPath: String) {
        renderer?.close()
        renderer = null
        val mode = ParcelFileDescriptor.MODE_READ_ONLY
        // Opens read-only. A missing file throws from here before any renderer exists.
        val descriptor = ParcelFileDescriptor.open(File(pdfPath), mode)
        // On success the renderer owns the descriptor and closes it with itself. If the
        // constructor throws, for example on a file that is not a valid PDF, the descriptor is
        // closed here and the error is rethrown.
        renderer = try {
            PdfRenderer(descriptor)
        } catch (e: Throwable) {
            descriptor.close()
            throw e
        }
    }

    /**
     * Returns null when there is no renderer or the PDF has no pages. An index outside 0 until
     * pageCount makes openPage throw.
     */
    fun renderPage(index: Int): Bitmap? {
        val updates = renderer
        if (updates == null || updates.pageCount == 0) {
            return null
        }
        // PdfRenderer allows one open page at a time, so the page is closed on both the success
        // and the failure path.
        val page = updates.openPage(index)
        val bitmap: Bitmap
        try {
            val config = Bitmap.Config.ARGB_8888
            // Sized in the page's points at 4 bytes per pixel. A 612 by 792 page gives a 612x792
            // bitmap of 1,938,816 bytes.
            bitmap = Bitmap.createBitmap(page.width, page.height, config)
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        } catch (e: Throwable) {
            page.close()
            throw e
        }
        page.close()
        return bitmap
    }

    /**
     * Changes nothing unless the image view sits in a ConstraintLayout.
     */
    fun updateAspectRatio(bitmap: Bitmap) {
        val lp: ConstraintLayout.LayoutParams? =
            binding.ivCapturedImage.layoutParams as? ConstraintLayout.LayoutParams
        if (lp != null) {
            // A 612x792 bitmap gives the ratio "612:792". Assigning the params back makes the view
            // lay out again with that ratio.
            lp.dimensionRatio = "${bitmap.width}:${bitmap.height}"
            binding.ivCapturedImage.layoutParams = lp
        }
    }

    /**
     * Zero whenever no PDF is open.
     */
    fun getPageCount(): Int {
        return renderer?.pageCount ?: 0
    }

    /**
     * With pageIndex 0 and 3 pages the label reads "Page 1 / 3", previous is disabled and next
     * enabled. With no pages both are disabled and the label reads "Page 1 / 0".
     */
    fun updateNavigation() {
        binding.tvPage.text = "Page ${pageIndex + 1} / ${getPageCount()}"
        binding.fabPrevious.isEnabled = pageIndex > 0
        binding.fabNext.isEnabled = pageIndex < getPageCount() - 1
    }
}

/**
 * The document's first page: a PDF is opened and its current page rendered (the check ignores
 * case, so "SCAN.PDF" also goes through PdfRenderer); any other file is decoded as one bitmap.
 * Null for an unreadable image or an empty PDF.
 */
internal fun loadPage(isFirstAttempt: Boolean, screen: PdfPageViewerBase, imagePath: String): Bitmap? =
    if (imagePath.endsWith(".pdf", ignoreCase = true)) {
        // Only the first attempt opens the file; later calls reuse the open renderer and render
        // whatever pageIndex now holds.
        if (isFirstAttempt) screen.loadPdf(imagePath)
        screen.renderPage(screen.pageIndex)
    } else {
        // decodeFile returns null for a file it cannot decode, which gives the null result.
        BitmapFactory.decodeFile(imagePath)
    }
