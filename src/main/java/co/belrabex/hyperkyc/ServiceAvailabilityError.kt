package co.belrabex.hyperkyc

/** A system component the web-core flow needs but the device lacks (result 127). */
enum class ServiceAvailabilityError(val errorMessage: String) {
    PLAY_STORE_NOT_INSTALLED("Google Play Store is not installed on this device"),
    PLAY_SERVICES_NOT_INSTALLED("Google Play Services is not installed on this device"),
    WEBVIEW_NOT_INSTALLED("Android System WebView is not installed on this device"),
    WEBVIEW_DISABLED("Android System WebView is disabled on this device"),
}
