package co.belrabex.hyperkyc.ui.nfc

import co.belrabex.hyperkyc.R

/**
 * One row of the NFC reader's progress list: a step of the chip read and where it stands.
 * Rows not reached yet, and rows set back after a failed read, are Disabled.
 */
internal data class NFCUIFlowModel(
    val state: NFCUIState,
    var status: FlowStatus = FlowStatus.Disabled,
) {

    /** The steps in the order they are shown; a row's text is the step's text config under textConfigKey. */
    enum class NFCUIState(val textConfigKey: String, val defaultText: Int) {
        TapChipCard("nfcReader_tapChipCard", R.string.hk_nfc_tap_chip_card),
        ReadChip("nfcReader_readChip", R.string.hk_nfc_read_chip),
    }

    enum class FlowStatus { Processing, Success, Failure, Disabled }
}
