/*
 * Advances to the next PDF page on click, updates the navigation and renders the page
 * asynchronously.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.view.View
import co.belrabex.hyperkyc.PdfPageViewerBase

internal class NextPageClick(private val owner: PdfPageViewerBase) : (View) -> Unit {
    override fun invoke(view: View) {
        // With 3 pages, index 2 is the last, so a click there does nothing.
        if (owner.pageIndex < owner.getPageCount() - 1) {
            owner.pageIndex++
            val index = owner.pageIndex
            owner.updateNavigation()
            owner.launchWhenAttached { owner.applyBitmapPage(index) }
        }
    }
}
