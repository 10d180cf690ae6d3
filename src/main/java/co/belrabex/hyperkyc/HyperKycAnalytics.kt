package co.belrabex.hyperkyc

/**
 * The analytics entry point the modules call. Adds the common properties to each event's "common"
 * map and hands it to BatchAnalyticsTracker, which queues it and posts the batches.
 */
object HyperKycAnalytics {

    /** Sent with every event; a value the event itself sets under "common" wins. */
    var commonProperties: MutableMap<String, Any?> = mutableMapOf()

    internal val analyticsService: Lazy<BatchAnalyticsTracker> = lazy { KoinInstance.koin.get<BatchAnalyticsTracker>() }

    fun addCommonProperty(key: String, value: Any?) {
        commonProperties[key] = value
    }

    fun trackEvent(eventName: String, properties: Map<String, Any?>) {
        val event = HashMap<String, Any>()
        properties.forEach { (key, value) -> if (value != null) event[key] = value }
        val common = HashMap<String, Any>()
        commonProperties.forEach { (key, value) -> if (value != null) common[key] = value }
        (properties["common"] as? Map<*, *>)?.forEach { (key, value) -> if (value != null) common[key.toString()] = value }
        event["common"] = common
        // Analytics never stops the flow: a tracker that cannot be built drops the event.
        runCatching { analyticsService.value.trackEvent(eventName, event) }
    }

    fun logEvent(eventName: String, properties: Map<String, Any?>) = trackEvent(eventName, properties)

    fun logAppForeground(properties: Map<String, Any>) = trackEvent("App Foreground", properties)

    fun logAppBackground(properties: Map<String, Any>) = trackEvent("App Background", properties)
}
