// Stand-in for the device's PDF renderer (android.graphics.pdf.PdfRenderer runs the native pdfium library,
// which Robolectric does not have). Robolectric shadows, test scope: the document's pages are the
// "/Type /Page" objects of the file, each as large as its /MediaBox (in points); a page renders as the
// white sheet of that size (text and drawings are not painted).
package co.belrabex.hyperkyc.stubdevice

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class PdfRendererShadow {
    @RealObject
    private lateinit var renderer: PdfRenderer

    /** Width and height of each page, in document order. */
    internal var pages: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        require(text.startsWith("%PDF-")) { "file not in PDF format" }
        pages = Regex("""/Type\s*/Page(?![a-zA-Z])[^>]*?/MediaBox\s*\[\s*([\d.]+)\s+([\d.]+)\s+([\d.]+)\s+([\d.]+)""")
            .findAll(text)
            .map { m -> m.groupValues.drop(1).map { it.toFloat() }.let { (x0, y0, x1, y1) -> (x1 - x0).toInt() to (y1 - y0).toInt() } }
            .toList()
    }

    @Implementation
    fun getPageCount(): Int = pages.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in pages.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter(PdfRenderer::class.java, renderer),
            ClassParameter(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation
    fun close() = Unit
}

@Implements(PdfRenderer.Page::class)
class PdfPageShadow {
    private var size = 0 to 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        size = Shadow.extract<PdfRendererShadow>(renderer).pages[index]
    }

    @Implementation
    fun getWidth(): Int = size.first

    @Implementation
    fun getHeight(): Int = size.second

    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    fun close() = Unit
}
