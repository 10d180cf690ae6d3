package co.belrabex.hyperkyc.core.models

/** The config shared by all apps (hv-central-config/.../default.json), read with Gson. */
class DefaultRemoteConfig {
    var mobileSdkConfig: MobileSdkConfig? = null

    class MobileSdkConfig {
        var analyticsConfig: AnalyticsConfig? = null
    }

    class AnalyticsConfig {
        /** Full URL the analytics batches are posted to. */
        var batchEndpoint: String? = null

        /** Queued events that trigger a batch post. */
        var batchSize: Int? = null
    }
}
