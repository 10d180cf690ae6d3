package co.belrabex.hyperkyc.core.models

/**
 * The app's remote config (hv-central-config/.../{appId}.json), read with Gson: fields missing
 * from the JSON keep these defaults.
 */
class RemoteConfig {
    /** Web-core SDK version to load from the CDN, or "local" for the script bundled in assets. */
    var webCoreVersion: String = "local"
    var skipPlayChecksForWebCore: Boolean = false
    var useBranding: Boolean = false
    var cameraProbeConfig: co.belrabex.hyperkyc.CameraProbeConfig? = null

    fun shouldSkipPlayChecksForWebCore(): Boolean = skipPlayChecksForWebCore
}
