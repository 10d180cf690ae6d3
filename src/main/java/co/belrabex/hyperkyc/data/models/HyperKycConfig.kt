package co.belrabex.hyperkyc.data.models

import co.belrabex.hyperkyc.ParamKey
import co.belrabex.hyperkyc.extractClaim
import java.io.Serializable

/**
 * What a host passes to start a workflow: credentials (appId + appKey, or an access token whose
 * payload names the appId), the workflow and transaction ids, and the options the SDK reads.
 */
class HyperKycConfig private constructor(
    val appId: String?,
    val appKey: String?,
    val accessToken: String?,
    val workflowId: String,
    val transactionId: String,
    val isAppIdAppKeyInit: Boolean,
) : Serializable {

    constructor(appId: String, appKey: String, workflowId: String, transactionId: String) :
        this(appId, appKey, null, workflowId, transactionId, true)

    constructor(accessToken: String, workflowId: String, transactionId: String) :
        this(accessToken.extractClaim(ParamKey.AppIdKey) as? String, null, accessToken, workflowId, transactionId, false)

    /** ISO 639-1 code of the workflow's language; null keeps the workflow's own default. */
    var defaultLangCode: String? = null
    var themeMode: HKThemeMode = HKThemeMode.LIGHT
    var useLocation: Boolean = false
    /** Sent with analytics (keys "sdk-type", "sdk-version"). */
    var metadataMap: Map<String, String> = emptyMap()

    /** Workflow inputs; long strings are moved to files before launch (sanitizeConfig). */
    val inputs: Map<String, Any?> get() = inputValues
    private var inputValues: Map<String, Any?> = emptyMap()

    fun setInputs(inputs: Map<String, Any?>) {
        inputValues = inputs
    }
}
