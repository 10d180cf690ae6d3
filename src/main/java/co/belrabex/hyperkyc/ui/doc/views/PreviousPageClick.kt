/*
 * Steps back one PDF page on click, refreshes the navigation and renders that page once attached.
 */
package co.belrabex.hyperkyc.ui.doc.views

import android.view.View
import co.belrabex.hyperkyc.PdfPageViewerBase

internal class PreviousPageClick(private val owner: PdfPageViewerBase) : (View) -> Unit {
    override fun invoke(view: View) {
        // At index 0 the click is ignored.
        if (owner.pageIndex > 0) {
            owner.pageIndex--
            val index = owner.pageIndex
            owner.updateNavigation()
            owner.launchWhenAttached { owner.applyBitmapPage(index) }
        }
    }
}
