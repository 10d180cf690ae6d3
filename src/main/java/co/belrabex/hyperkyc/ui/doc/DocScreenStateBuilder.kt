package co.belrabex.hyperkyc.ui.doc

import co.belrabex.hyperkyc.DocCaptureTexts
import co.belrabex.hyperkyc.ui.doc.config.DocTextConfigKeys
import co.belrabex.hyperkyc.ui.models.WorkflowUIState

/**
 * Builds the capture-screen texts fresh on each call, so the current capture side is read every
 * time.
 */
class DocScreenStateBuilder(private val viewModel: DocVM) : () -> DocCaptureTexts {

    override fun invoke(): DocCaptureTexts {
        val vm = viewModel
        // Fetch dynamic texts from textResolver
        val title = vm.textResolver.resolve(DocTextConfigKeys.CAPTURE_TITLE)
        val desc = vm.textResolver.resolve(DocTextConfigKeys.CAPTURE_DESC)
        // FRONT and BACK get side-specific subtext; any other side falls back to the generic
        // capture subtext.
        val subext = when (vm.docCapture.captureSide) {
            WorkflowUIState.DocCapture.Side.FRONT -> vm.textResolver.resolve(DocTextConfigKeys.CAPTURE_FRONT_SUBTEXT)
            WorkflowUIState.DocCapture.Side.BACK -> vm.textResolver.resolve(DocTextConfigKeys.CAPTURE_BACK_SUBTEXT)
            else -> vm.textResolver.resolve(DocTextConfigKeys.CAPTURE_SUBTEXT)
        }

        // The remaining texts come straight from textResolver keys and do not depend on the
        // capture side.
        return DocCaptureTexts(
            title = title,
            description = desc,
            subText = subext,
            docFoundTxt = vm.textResolver.resolve(DocTextConfigKeys.DOC_FOUND),
            docNotFoundTxt = vm.textResolver.resolve(DocTextConfigKeys.DOC_NOT_FOUND),
            moveCloserTxt = vm.textResolver.resolve(DocTextConfigKeys.MOVE_CLOSER),
            moveAwayFromCameraTxt = vm.textResolver.resolve(DocTextConfigKeys.MOVE_AWAY_FROM_CAMERA),
            moveAwayFromEdgeTxt = vm.textResolver.resolve(DocTextConfigKeys.MOVE_AWAY_FROM_EDGE),
            barcodeIdentifyTxt = vm.textResolver.resolve(DocTextConfigKeys.SCANNING_BARCODE),
            barcodeIdentifySuccessTxt = vm.textResolver.resolve(DocTextConfigKeys.BARCODE_SCANNED),
            pleaseWaitText = vm.textResolver.resolve(DocTextConfigKeys.AUTO_CAPTURE_WAIT),
            pleaseCloseDocPickerText = vm.textResolver.resolve(DocTextConfigKeys.AUTO_CAPTURE_ERROR),
            docLoaderTitle = vm.textResolver.resolve(DocTextConfigKeys.DOC_LOADER_TITLE),
            docLoaderDesc = vm.textResolver.resolve(DocTextConfigKeys.DOC_LOADER_DESC)
        )
    }
}
