package co.belrabex.hyperkyc.ui.models

import android.os.Parcelable
import co.belrabex.hyperkyc.BarcodeConfig
import co.belrabex.hyperkyc.DocConfig
import co.belrabex.hyperkyc.FaceConfig
import kotlinx.parcelize.Parcelize

/**
 * The native module the web-core page asks for, with the step's input. Parsed from the page's JSON
 * with the session Gson (every field has a default, so Gson keeps the defaults of absent fields) and
 * handed to the module's fragment as a Parcelable argument.
 */
sealed class WorkflowUIState : Parcelable {

    @Parcelize
    data class FaceCapture(
        val url: String? = null,
        val tag: String? = null,
        val livenessHeaders: Map<String, String?> = emptyMap(),
        val livenessParams: MutableMap<String, String?> = mutableMapOf(),
        val checkSessionHeaders: Map<String, String?>? = null,
        val disableLiveness: Boolean = false,
        val storeAdditionalModuleData: Boolean = false,
        val encryptPayload: Boolean = false,
        val validateSignature: Boolean = false,
        val allowedStatusCodes: List<Int> = emptyList(),
        val faceConfig: FaceConfig = FaceConfig(),
        val textConfigs: Map<String, String>? = null,
        val showCloseIcon: Boolean = false,
        val enableLookStraight: Boolean = false,
        val enableOverlay: Boolean = false,
    ) : WorkflowUIState()

    @Parcelize
    data class DocCapture(
        val url: String? = null,
        val tag: String? = null,
        val side: String = "front",
        val captureSide: Side = Side.UNKNOWN,
        val document: Document = Document(),
        val countryId: String = "",
        val docConfig: DocConfig = DocConfig(),
        val textConfigs: Map<String, String>? = null,
        val ocrHeaders: Map<String, String?> = emptyMap(),
        val ocrParams: Map<String, String?> = emptyMap(),
        val checkSessionHeaders: Map<String, String?>? = null,
        val disableOCR: Boolean = false,
        val enableOverlay: Boolean = false,
        val encryptPayload: Boolean = false,
        val validateSignature: Boolean = false,
        val allowedStatusCodes: List<Int> = emptyList(),
    ) : WorkflowUIState() {
        enum class Side { FRONT, BACK, UNKNOWN }

        @Parcelize
        data class Document(
            val id: String = "",
            val name: String = "",
            val type: String = "",
        ) : Parcelable
    }

    @Parcelize
    data class BarcodeCapture(
        val qrConfig: BarcodeConfig = BarcodeConfig(),
        val textConfigs: Map<String, String>? = null,
    ) : WorkflowUIState()

    @Parcelize
    data class NFCReader(
        val textConfigs: Map<String, String>? = null,
        val aid: String = "",
    ) : WorkflowUIState()

    /** A page of its own shown in a nested WebView (the web-view module). */
    @Parcelize
    data class WebView(
        val url: String = "",
        val initData: String? = null,
        val info: String? = null,
        val showCloseIcon: Boolean = false,
    ) : WorkflowUIState()
}
