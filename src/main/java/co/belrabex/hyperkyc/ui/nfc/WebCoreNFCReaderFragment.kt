package co.belrabex.hyperkyc.ui.nfc

import android.Manifest
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.FeatureConfig
import co.belrabex.hyperkyc.KoinInstance
import co.belrabex.hyperkyc.NFCReaderBackPressedCallback
import co.belrabex.hyperkyc.NfcPermissionCallback
import co.belrabex.hyperkyc.NfcStateBinding
import co.belrabex.hyperkyc.PermissionRequester
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.ui.nfc.NFCUIFlowModel.FlowStatus
import co.belrabex.hyperkyc.ui.nfc.NFCUIFlowModel.NFCUIState
import co.belrabex.hyperkyc.webCore.models.NFCNativeResponse
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * The NFC reader (argument "nfcReaderUIState"): with NFC on, waits in reader mode for the chip,
 * SELECTs the step's application (aid) through IsoDep and reads its data with READ BINARY; the
 * progress rows follow NfcFlowController. A failed read marks the tap row failed and waits for
 * the next tap; back returns to the instructions. With NFC off the sheet offers the NFC settings,
 * and its Cancel ends the step with 106.
 */
class WebCoreNFCReaderFragment : BaseWebCoreFragment(R.layout.hk_fragment_nfc_reader), NfcAdapter.ReaderCallback {

    var isPermissionRequestPending: Boolean = false

    /** The NFC settings are opened only from a reader still on screen. */
    val isReadyForNavigation: Boolean
        get() = isResumed

    var resultStatus: String = "success"
    var errorMessage: String? = null
    var errorCode: Int? = null

    @Suppress("DEPRECATION")
    val uiState: Lazy<WorkflowUIState?> = lazy {
        requireArguments().getParcelable<WorkflowUIState>("nfcReaderUIState")
    }

    private val reader: WorkflowUIState.NFCReader
        get() = uiState.value as WorkflowUIState.NFCReader

    private val controller = NfcFlowController()
    private val rows = mutableMapOf<NFCUIState, NfcStateBinding>()
    private var nfcAdapter: NfcAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, NFCReaderBackPressedCallback(this))
        nfcAdapter = NfcAdapter.getDefaultAdapter(requireContext())
        view.findViewById<TextView>(R.id.tvTitle)!!.text =
            reader.textConfigs?.get("nfcReader_title") ?: getString(R.string.hk_nfc_reader_title)
        val container = view.findViewById<LinearLayout>(R.id.llStates)!!
        NFCUIState.entries.forEach { state ->
            val model = NFCUIFlowModel(state)
            controller.models.add(model)
            rows[state] = NfcStateBinding.inflate(layoutInflater, container)
            render(model)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            controller.stateFlow.filterNotNull().collect { render(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        val adapter = nfcAdapter
        if (adapter != null && adapter.isEnabled) {
            adapter.enableReaderMode(
                requireActivity(), this,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                null
            )
            // The first row starts once; a later resume keeps the rows as they are.
            if (controller.stateFlow.replayCache.isEmpty()) controller.advanceToProcessing()
        } else if (!isPermissionRequestPending) {
            showPermissionRationale(this)
        }
    }

    override fun onPause() {
        nfcAdapter?.disableReaderMode(requireActivity())
        super.onPause()
    }

    /** Called by the adapter off the main thread: the chip is read here, the rows change on the main thread. */
    override fun onTagDiscovered(tag: Tag) {
        lifecycleScope.launch {
            controller.updateStatus(NFCUIState.TapChipCard, FlowStatus.Success)
            controller.updateStatus(NFCUIState.ReadChip, FlowStatus.Processing)
        }
        val read = runCatching { readChip(tag) }
        lifecycleScope.launch {
            read.onSuccess {
                controller.updateStatus(NFCUIState.ReadChip, FlowStatus.Success)
                resultStatus = "success"
                finishWithResult(it)
            }.onFailure {
                controller.handleTapChipFailure()
            }
        }
    }

    /** SELECTs the application [WorkflowUIState.NFCReader.aid] and reads its data to the end, 256 bytes a command. */
    private fun readChip(tag: Tag): String {
        val chip = IsoDep.get(tag) ?: throw IOException("No ISO-DEP chip")
        return chip.use {
            it.connect()
            val aid = reader.aid.chunked(2).map { byte -> byte.toInt(16).toByte() }.toByteArray()
            val selected = it.transceive(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + byteArrayOf(0x00))
            if (statusWord(selected) != 0x9000) throw IOException("SELECT answered %04X".format(statusWord(selected)))
            val data = ByteArrayOutputStream()
            while (true) {
                val offset = data.size()
                val answer = it.transceive(byteArrayOf(0x00, 0xB0.toByte(), (offset shr 8).toByte(), offset.toByte(), 0x00))
                val status = statusWord(answer)
                // Wrong offset right after a full block: the data ended on a block boundary.
                if (status == 0x6B00 && offset > 0) break
                if (status != 0x9000 && status != 0x6282) throw IOException("READ BINARY answered %04X".format(status))
                data.write(answer, 0, answer.size - 2)
                // 6282: end of the data reached before 256 bytes.
                if (status == 0x6282 || answer.size - 2 < 256) break
            }
            data.toByteArray().joinToString("") { byte -> "%02X".format(byte) }
        }
    }

    private fun statusWord(answer: ByteArray): Int =
        if (answer.size < 2) 0 else (answer[answer.size - 2].toInt() and 0xFF shl 8) or (answer.last().toInt() and 0xFF)

    private fun render(model: NFCUIFlowModel) {
        val row = rows[model.state] ?: return
        row.progressWheel.isVisible = model.status == FlowStatus.Processing
        row.statusImage.isVisible = model.status == FlowStatus.Success || model.status == FlowStatus.Failure
        row.statusImage.setImageResource(
            if (model.status == FlowStatus.Failure) R.drawable.hk_nfc_ic_failure else R.drawable.hk_nfc_ic_success
        )
        row.statusText.alpha = if (model.status == FlowStatus.Disabled) 0.5f else 1f
        val texts = reader.textConfigs
        row.statusText.text = if (model.status == FlowStatus.Failure) {
            texts?.get("${model.state.textConfigKey}_failure") ?: getString(R.string.hk_nfc_tap_chip_card_failure)
        } else {
            texts?.get(model.state.textConfigKey) ?: getString(model.state.defaultText)
        }
    }

    /** Ends the step: the result (status, data, error code and message) goes to the web-core page. */
    fun finishWithResult(data: Any?) {
        nfcAdapter?.disableReaderMode(requireActivity())
        (requireActivity() as HKWebCoreActivity).onWebViewResponseReceived(
            NFCNativeResponse(resultStatus, data, errorCode, errorMessage)
        )
    }

    companion object {
        /** The sheet asking for NFC: Allow goes on to the NFC settings, Cancel ends the step (NfcPermissionCallback). */
        fun showPermissionRationale(fragment: WebCoreNFCReaderFragment) {
            fragment.isPermissionRequestPending = true
            PermissionRequester().requestPermission(
                Manifest.permission.NFC,
                fragment.reader.textConfigs,
                fragment.requireActivity(),
                NfcPermissionCallback(fragment),
                KoinInstance.koin.get<FeatureConfig>().remoteConfig.useBranding,
                "nfcReader_nfcAccess"
            )
        }
    }
}
