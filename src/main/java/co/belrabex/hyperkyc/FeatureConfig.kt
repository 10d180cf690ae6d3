/*
 * Open, mutable holder of per-run settings and identifiers; each instance starts with a fresh
 * random UUID and empty remote configs.
 */
package co.belrabex.hyperkyc

import android.location.Location
import co.belrabex.hyperkyc.core.models.DefaultRemoteConfig
import co.belrabex.hyperkyc.core.models.RemoteConfig
import co.belrabex.hyperkyc.data.models.HyperKycConfig
import com.google.gson.Gson
import java.util.UUID

open class FeatureConfig(val gson: Gson) {
    var uuid: String = UUID.randomUUID().toString()

    var remoteConfig: RemoteConfig = RemoteConfig()
    var defaultRemoteConfig: DefaultRemoteConfig = DefaultRemoteConfig()
    var sessionToken: String? = null
    var userId: String? = null
    lateinit var hyperKycConfig: HyperKycConfig
    var location: Location? = null
    var flowState: RecoveredDocumentPick? = null
    /**
     * Volatile, so a write on one thread is seen by reads on others without locking.
     */
    @Volatile var hunterMode: Boolean = false

    /**
     * Reading hyperKycConfig before it is assigned throws UninitializedPropertyAccessException, so
     * check this first.
     */
    val hasHyperKycConfig get() = ::hyperKycConfig.isInitialized
}
