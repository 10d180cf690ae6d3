/*
 * Builds the texts for the document capture screen by reading each entry from the view model's
 * textResolver under a DocTextConfigKeys key. As a function type, it can be passed wherever a ()
 * -> DocCaptureTexts supplier is expected. Each call reads the resolver afresh, so the texts
 * follow the current config and capture side.
 */
package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.DocCaptureTexts
import co.belrabex.hyperkyc.ui.doc.config.DocTextConfigKeys
import co.belrabex.hyperkyc.ui.models.WorkflowUIState

internal class DocScreenStateBuilder(private val viewModel: DocVM) : () -> DocCaptureTexts {

    override fun invoke(): DocCaptureTexts {
        val vm = viewModel
        // Fetch dynamic texts from textResolver
        val title = vm.textResolver.getConfigValue(DocTextConfigKeys.CAPTURE_TITLE)
        val desc = vm.textResolver.getConfigValue(DocTextConfigKeys.CAPTURE_DESC)
        // The hint depends on the capture side: FRONT reads CAPTURE_FRONT_SUBTEXT and BACK reads
        // CAPTURE_BACK_SUBTEXT. Any other side value falls back to the generic CAPTURE_SUBTEXT.
        val subext = when (vm.docCapture.captureSide) {
            WorkflowUIState.DocCapture.Side.FRONT -> vm.textResolver.getConfigValue(DocTextConfigKeys.CAPTURE_FRONT_SUBTEXT)
            WorkflowUIState.DocCapture.Side.BACK -> vm.textResolver.getConfigValue(DocTextConfigKeys.CAPTURE_BACK_SUBTEXT)
            else -> vm.textResolver.getConfigValue(DocTextConfigKeys.CAPTURE_SUBTEXT)
        }

        // Every other field maps one to one onto its own key, with no fallback or side check.
        return DocCaptureTexts(
            captureTitle = title,
            captureDesc = desc,
            hintText = subext,
            docFound = vm.textResolver.getConfigValue(DocTextConfigKeys.DOC_FOUND),
            docNotFound = vm.textResolver.getConfigValue(DocTextConfigKeys.DOC_NOT_FOUND),
            moveCloser = vm.textResolver.getConfigValue(DocTextConfigKeys.MOVE_CLOSER),
            moveAwayFromCamera = vm.textResolver.getConfigValue(DocTextConfigKeys.MOVE_AWAY_FROM_CAMERA),
            moveAwayFromEdge = vm.textResolver.getConfigValue(DocTextConfigKeys.MOVE_AWAY_FROM_EDGE),
            scanningBarcode = vm.textResolver.getConfigValue(DocTextConfigKeys.SCANNING_BARCODE),
            barcodeScanned = vm.textResolver.getConfigValue(DocTextConfigKeys.BARCODE_SCANNED),
            autoCaptureWait = vm.textResolver.getConfigValue(DocTextConfigKeys.AUTO_CAPTURE_WAIT),
            autoCaptureError = vm.textResolver.getConfigValue(DocTextConfigKeys.AUTO_CAPTURE_ERROR),
            loaderTitle = vm.textResolver.getConfigValue(DocTextConfigKeys.DOC_LOADER_TITLE),
            loaderDesc = vm.textResolver.getConfigValue(DocTextConfigKeys.DOC_LOADER_DESC)
        )
    }
}
