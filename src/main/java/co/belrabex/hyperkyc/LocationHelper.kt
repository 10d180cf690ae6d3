/*
 * Obtains one device location for the caller as a LocationResult. It first checks location
 * permission, then reuses the newest cached fix if it is at most an hour old. Otherwise it asks
 * GPS and then the network provider for a fresh fix, each within a 5-second limit. fetchLocation
 * drives the order. getLatestLastKnownLocation reads the cache of every entry in providers, and
 * requestProviderLocation turns a one-shot platform callback into a suspending call. The private
 * log helpers send every message to the shared HyperLogger instance.
 */
package co.belrabex.hyperkyc

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import androidx.core.content.ContextCompat
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

object LocationHelper {

    /**
     * Callers can tell failures apart by code: 1 means no permission, 2 means no enabled provider
     * or a failed or null provider fix, and 3 means the network request timed out. A cached
     * Success is returned unchanged, so its source label is "lastKnown", not "fresh".
     */
    suspend fun fetchLocation(context: Context): LocationResult {
        logDebug("dbeb4a3f2963aba8b6f2eb74b28a6f40ac3a2fff2dae4639c26f2571bc6a54ee")

        val hasFineLocationPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val hasCoarseLocationPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either permission alone is enough to go on. The check is made before any LocationManager
        // call, so those calls run only when at least one of the two permissions is granted.
        if (!hasFineLocationPermission && !hasCoarseLocationPermission) {
            logDebug("1d3eb405e28d9505ad2fcb91b6e3677d5f30fb80ee7617c8d441c2ab8f448829")
            return LocationResult.Error(1, "Permission denied")
        }

        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val lastKnownLocation = getLatestLastKnownLocation(locationManager)

        if (lastKnownLocation != null) {
            // This is the age in milliseconds, measured from the fix's own timestamp against the
            // wall clock.
            val locationAge = System.currentTimeMillis() - lastKnownLocation.location.time

            // 3600000 ms is one hour. A fix 30 minutes old (1800000) is returned. One 2 hours old
            // (7200000) falls through to a live request.
            if (locationAge <= 3600000L) {
                logDebug("99d333b66fa127196ee28f86f386a86eba8c6ad404fe994ddd30c7f30df897db${lastKnownLocation.provider}cd92dbe43b0ada172dbc0fb64e1958320dd10cc5ba42af277d2a7eaa0cd21438${locationAge}86349038dac578f9d1d1c89827e0c4d9393f55f02805d5e246b42be9e541800c${lastKnownLocation.location.latitude}f54e5ac0b785877ddeb277d7c649eccf01c77171ae5de165cd9f220f5cc2501f${lastKnownLocation.location.longitude}")
                return lastKnownLocation
            }
            else {
                logDebug("9ee6d091f1d60c4f9e6ba1bcf1bdb213eeeab1f252f32ba6e4b3a23f3adf829b${locationAge}95121e011dfda5cfe69fe9b0807a7044f3a14d46c9726270cc48f3335698b41a")
            }
        }
        else {
            logDebug("51562d7294c7ae20342c5df92954e83ba7d6d88753eea6c32ef63c19e57c9241")
        }

        // If the provider check throws, the provider is treated as disabled rather than failing
        // the whole lookup.
        val gpsEnabled = runCatching { locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) }.getOrDefault(false)

        if (!gpsEnabled) {
            logDebug("0e1417c49bb6b394cb8270a4d4dba5d8304aa5cf210820d1b80769e931af86d2")
        } else {
            logDebug("48aacff651c2b9dd8e1aa6fb3dc588768fffe37b4bbe482ef62f5951e8d66c33")

            // Try GPS with 5-second timeout
            val gpsResult = withTimeoutOrNull(5_000L) {
                requestProviderLocation(locationManager, LocationManager.GPS_PROVIDER)
            }
            // Null here means only that the 5 s timeout expired. Only a Success from GPS is
            // returned at once; an Error falls through so the network provider is then tried.
            if (gpsResult is LocationResult.Success) return gpsResult

            logDebug("8abd9d08fe4203707c8199554d8b7d8022f2d8ddab65819dafcabafe2d26664f")
        }

        // This is reached when GPS is disabled, when GPS times out, or when GPS returns an Error.
        val networkEnabled = runCatching { locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }.getOrDefault(false)

        if (!networkEnabled) {
            logDebug("b0e3f9fc490992b97e50dc95de22136f4e524d605aa1f96ebb56cde260989bc9")
            // If GPS failed and the network provider is disabled, the result is this error, not
            // the GPS error.
            return LocationResult.Error(2, "No location provider available")
        }

        logDebug("11aa0762fce91a693481dec2f13244253231f67e3b3ea164a5eee2ba1e02dcc4")

        val networkResult = withTimeoutOrNull(5_000L) {
            requestProviderLocation(locationManager, LocationManager.NETWORK_PROVIDER)
        }
        // Here withTimeoutOrNull returns null only when 5 s pass without a resume. Its
        // cancellation also cancels the pending platform request inside requestProviderLocation.
        if (networkResult == null) {
            val timeoutError = LocationResult.Error(3, "Location request timed out")
            logDebug("2572babb948da2eb395132958a259809a3b332cf7cfb2846f3c17f7fd4005f16")
            return timeoutError
        }
        // This may still be an Error with code 2 from requestProviderLocation.
        return networkResult
    }

    /**
     * Collects the cached fix of each enabled provider and returns the one with the latest
     * timestamp. It returns null when no provider has a cached fix. Each provider's failure is
     * logged and skipped, so one failing provider does not stop the others from being read.
     */
    fun getLatestLastKnownLocation(locationManager: LocationManager): LocationResult.Success? {
        val locations = mutableListOf<LocationResult.Success>()

        for (provider in providers) {

            val providerLocation = runCatching {
                // Disabled providers are skipped without reading their cache.
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.getLastKnownLocation(provider)?.let {
                        LocationResult.Success(it, provider, "lastKnown")
                    }
                }
                else {
                    null
                }
            }.onFailure { exception ->

                logError("6371c9ed47862b63f610c8f42035f463cefff0c3a24dbd11fe39cde0c9eb09d7${provider}78a814ef9888523d6c98bd5aac4d00442d83a2a472dce04a26ec23264063d3c5${exception.localizedMessage}", locationManager)
            }.getOrNull()

            if (providerLocation != null) {
                locations.add(providerLocation)
            }
        }

        // On equal timestamps maxByOrNull keeps the first match, so the order of providers decides
        // the tie, with GPS ahead of network and passive.
        return locations.maxByOrNull { it.location.time }
    }

    /**
     * Suspends until the provider delivers one fix, reports null or fails to start. This method
     * has no timeout of its own, so it relies on the caller's withTimeoutOrNull to stop waiting.
     */
    suspend fun requestProviderLocation(
        locationManager: LocationManager,
        provider: String
    ): LocationResult {

        logDebug("ca402d8f3485f36fa43e25f3cf366c8d8706944aee5a4ccd8a7c31615a21c0db$provider")

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            suspendCancellableCoroutine<LocationResult> { continuation ->
                val cancellationSignal = CancellationSignal()

                // When the coroutine is cancelled, for example by the caller's timeout, the
                // platform request is cancelled too, so it stops working for a result nobody will
                // read.
                continuation.invokeOnCancellation {
                    cancellationSignal.cancel()
                }

                runCatching {
                    locationManager.getCurrentLocation(
                        provider,
                        cancellationSignal,
                        DirectExecutor
                    ) { location ->
                        if (location != null) {
                            // Each resume is guarded by isActive, so a callback that arrives after
                            // cancellation or after an earlier resume adds no second result.
                            if (continuation.isActive) {
                                continuation.resume(
                                    LocationResult.Success(location, provider, "fresh")
                                )
                            }
                        }
                        else {
                            if (continuation.isActive) {
                                continuation.resume(
                                    LocationResult.Error(2, "Location was null for $provider")
                                )
                            }
                        }
                    }
                }.onFailure { exception ->
                    logError("d4c39dabc20927fc63f7c28e2d168196550e1add7d208d0e9614e383496442ff${provider}78a814ef9888523d6c98bd5aac4d00442d83a2a472dce04a26ec23264063d3c5${exception.localizedMessage}")

                    if (continuation.isActive) {
                        continuation.resume(LocationResult.Error(2, "Failed to request location update"))
                    }
                }
            }
        } else {
            suspendCancellableCoroutine<LocationResult> { continuation ->
                val locationListener = SingleLocationListener(continuation, provider, locationManager)

                // A minimum time of 0 ms and distance of 0 m ask for updates as soon as they are
                // available. Callbacks arrive on the main looper, so that thread must be running
                // for the request to complete.
                runCatching {
                    locationManager.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        locationListener,
                        Looper.getMainLooper()
                    )
                }.onFailure { exception ->

                    logError("6ca43091ff648c6628d32ef48cd59b015582e1b75e378a33e6ee3b820f6225e3${provider}78a814ef9888523d6c98bd5aac4d00442d83a2a472dce04a26ec23264063d3c5${exception.localizedMessage}")

                    if (continuation.isActive) {
                        continuation.resume(LocationResult.Error(2, "Failed to request location update"))
                    }
                }.onSuccess {
                    // The cleanup is registered only after the request succeeds, so removeUpdates
                    // is called only for a listener that was actually registered.
                    continuation.invokeOnCancellation {
                        locationManager.removeUpdates(locationListener)
                    }
                }
            }
        }
    }

    private fun logDebug(message: String, receiver: Any? = this) = log(HyperLogger.Level.DEBUG, message, receiver)

    private fun logError(message: String, receiver: Any? = this) = log(HyperLogger.Level.ERROR, message, receiver)

    // The tag is the caller's simple class name, falling back to the receiver's class name
    private fun log(level: HyperLogger.Level, message: String, receiver: Any?) {
        // Frame 0 is log itself, so index 1 is the frame one level above it. The receiver's name
        // is used only when that frame is missing.
        var tag = Throwable().stackTrace.getOrNull(1)?.className?.substringAfterLast('.')
            ?: receiver?.javaClass?.canonicalName
            ?: "N/A"
        val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
        if (matcher.find()) {
            // All matches of the anonymous-class pattern are removed from the tag before it is
            // used.
            tag = matcher.replaceAll("")
        }
        // Tags are limited to 23 characters before API 26
        if (tag.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            tag = tag.substring(0, 23)
        }
        HyperLogger.getInstance().log(level, "$tag - $message ")
    }

    /**
     * This order sets both the cache lookup order and the tie-break in getLatestLastKnownLocation.
     */
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
}
