/*
 * Models a consent request as nested data classes that Gson serializes to JSON. Each
 * SerializedName fixes the JSON key, so a Kotlin property can be renamed without changing the wire
 * format. The root wraps one Consent, which nests device details, tenure, SDK version and a user
 * action with its list of methods. Keep stops shrinking from removing or renaming these classes.
 */
package co.belrabex.hyperkyc.data.network.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class ConsentRequest(
    @SerializedName("consent")
    val consent: Consent
) {
    /**
     * Every field is non-null, and timestamps are plain strings, so their format is set by whoever
     * builds the object.
     */
    @Keep
    data class Consent(
        @SerializedName("timestamp")
        val timestamp: String,
        @SerializedName("deviceDetails")
        val deviceDetails: DeviceDetails,
        @SerializedName("scope")
        val scope: List<String>,
        @SerializedName("purpose")
        val purpose: List<String>,
        @SerializedName("tenure")
        val tenure: Tenure,
        @SerializedName("sdkVersion")
        val sdkVersion: SDKVersion,
        @SerializedName("privacyPolicy")
        val privacyPolicy: String,
        @SerializedName("userAction")
        val userAction: UserAction

    )


    /**
     * The keys "os-version" and "device-make" are hyphenated, unlike the camelCase keys elsewhere,
     * so they must stay exactly as written.
     */
    @Keep
    data class DeviceDetails(
        @SerializedName("os")
        val os: String,
        @SerializedName("os-version")
        val osVersion: String,
        @SerializedName("deviceType")
        val deviceType: String,
        @SerializedName("device")
        val device: String,
        @SerializedName("device-make")
        val deviceMake: String
    )

    /**
     * No check here that startTime comes before endTime.
     */
    @Keep
    data class Tenure(
        @SerializedName("startTime")
        val startTime: String,
        @SerializedName("endTime")
        val endTime: String
    )

    @Keep
    data class SDKVersion(
        @SerializedName("version")
        val version: String
    )

    @Keep
    data class UserAction(
        @SerializedName("actionType")
        val actionType: String,
        @SerializedName("actionTimestamp")
        val actionTimestamp: String,
        @SerializedName("actionMethods")
        val actionMethods: List<ActionMethod>
    )

    @Keep
    data class ActionMethod(
        @SerializedName("methodType")
        val methodType: String,
        @SerializedName("description")
        val description: String
    )
}
