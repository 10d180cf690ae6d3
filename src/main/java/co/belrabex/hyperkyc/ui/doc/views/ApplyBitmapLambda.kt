/*
 * Renders a page on the IO dispatcher and shows it; a null render returns early and leaves the
 * current image untouched.
 */
package co.belrabex.hyperkyc.ui.doc.views

import co.belrabex.hyperkyc.PdfPageViewerBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PdfPageViewerBase.applyBitmapPage(index: Int) {
    val bitmap = withContext(Dispatchers.IO) {
        renderPage(index)
    } ?: return

    binding.ivCapturedImage.setImageBitmap(bitmap)
    updateAspectRatio(bitmap)
}
