/*
 * Shows the NFC instructions with three texts taken from the step's textConfigs. Each text falls
 * back to its string resource when its key is missing or textConfigs is null. The Proceed button
 * asks HKWebCoreActivity to navigate to WebCoreNFCReaderFragment, passing the same NFCReader state
 * under the same argument key.
 */
package co.belrabex.hyperkyc.ui.nfc

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import co.belrabex.hyperkyc.BaseWebCoreFragment
import co.belrabex.hyperkyc.R
import co.belrabex.hyperkyc.ui.models.WorkflowUIState
import co.belrabex.hyperkyc.webCore.ui.HKWebCoreActivity

/**
 * The NFC step's instructions (argument "nfcReaderUIState"); proceeding opens the reader with the
 * same state. Back goes to the activity (BaseWebCoreFragment's callback).
 */
class NFCReaderInstructionFragment : BaseWebCoreFragment(R.layout.hk_fragment_nfc_instructions) {

    @Suppress("DEPRECATION")
    private val uiState: WorkflowUIState.NFCReader by lazy {
        // Read lazily on first use in onViewCreated. The !! makes a missing argument throw instead
        // of showing defaults.
        requireArguments().getParcelable<WorkflowUIState.NFCReader>("nfcReaderUIState")!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val texts = uiState.textConfigs
        // The !! requires the layout to contain tvTitle, tvDescription and btnProceed.
        view.findViewById<TextView>(R.id.tvTitle)!!.text =
            texts?.get("nfcReader_instructions_title") ?: getString(R.string.hk_nfc_instructions_title)
        view.findViewById<TextView>(R.id.tvDescription)!!.text =
            texts?.get("nfcReader_instructions_desc") ?: getString(R.string.hk_nfc_instructions_desc)
        view.findViewById<Button>(R.id.btnProceed)!!.apply {
            text = texts?.get("nfcReader_instructions_button") ?: getString(R.string.hk_nfc_instructions_button)
            // The cast requires the host activity to be an HKWebCoreActivity; any other host
            // throws a ClassCastException on click.
            setOnClickListener {
                (requireActivity() as HKWebCoreActivity).navigateTo(
                    WebCoreNFCReaderFragment(), bundleOf("nfcReaderUIState" to uiState)
                )
            }
        }
    }
}
