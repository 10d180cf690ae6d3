/*
 * Reads Camera2 characteristics of the bound camera and stores them in the CameraProbeRunner
 * fields the probes use. The camera info and control are loaded on the main thread first. Two
 * sections follow, the scaler probe and the curve probe, and each runs only when its probe config
 * is enabled. A failure in one section is logged at ERROR through HyperLogger and sent as an
 * event, and does not stop the other section.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import co.belrabex.hyperlogger.HyperLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CameraCharacteristicsReader(
    private val holder: CameraProbeRunner,
) {

    suspend fun run(scope: CoroutineScope) {
        // Camera2InfoLoader runs on Dispatchers.Main and returns the camera info and control as a
        // pair.
        val (cameraInfo, cameraControl) = withContext(Dispatchers.Main) {
            Camera2InfoLoader(holder).load()
        }

        // With no camera info, the method returns before it touches enabled or any probe field.
        val cameraInfo2 = cameraInfo ?: return
        // enabled records only whether a control object came back. It does not depend on which
        // characteristics can be read.
        holder.enabled = cameraControl != null

        with(holder.probeConfig.scalerProbe) {
            if (enable) {
                runCatching {
                    // Both reads share one runCatching. If the zoom read throws, cropRegion may
                    // already be set while zoomLevel keeps its earlier value.
                    holder.cropRegion = cameraInfo2.getCameraCharacteristic(
                        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE
                    )
                    holder.zoomLevel = cameraInfo2.getCameraCharacteristic(
                        CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM
                    )
                }.onFailure {
                    reportFailure(
                        scope = scope,
                        failure = it,
                        label = " - CameraProbeRunner7017f1bf094ad04d6e3ded8b3db08184a1c5c167da93e7bac6b10ada6aea05ad ",
                    )
                    sendEvent(
                        holder.scope,
                        "Failed to read scaler probe characteristics",
                        mapOf("errorMessage" to it.message),
                    )
                }
            }
        }

        with(holder.probeConfig.curveProbe) {
            if (enable) {
                runCatching {
                    // A missing capabilities key becomes an empty array, so tonemapEnabled and
                    // manualExposure both end up false.
                    val availableCapabilities =
                        cameraInfo2.getCameraCharacteristic(
                            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES
                        ) ?: intArrayOf()
                    holder.tonemapEnabled = availableCapabilities.contains(
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING
                    )
                    holder.manualExposure = availableCapabilities.contains(
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
                    )
                    val availableAeModes = cameraInfo2.getCameraCharacteristic(
                        CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES
                    ) ?: intArrayOf()
                    // aeLocked is true only when the camera lists CONTROL_AE_MODE_OFF among its AE
                    // modes.
                    holder.aeLocked = availableAeModes.contains(
                        CameraCharacteristics.CONTROL_AE_MODE_OFF
                    )
                    val expTimeRange = cameraInfo2.getCameraCharacteristic(
                        CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE
                    )
                    val sensitivityRange = cameraInfo2.getCameraCharacteristic(
                        CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE
                    )
                    // When the key is absent, the curve point count falls back to 64.
                    holder.tonemapPoints = cameraInfo2.getCameraCharacteristic(
                        CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS
                    ) ?: 64

                    // Exposure time and sensitivity take the lower bound of each sensor range, or
                    // null when the range is absent.
                    holder.exposureTime = expTimeRange?.lower
                    holder.sensitivity = sensitivityRange?.lower
                }.onFailure {
                    reportFailure(
                        scope = scope,
                        failure = it,
                        label = " - CameraProbeRunnerd09f1863fb9ea75eab7efa863846a8878cfb9e2d48ca584d029636832f759c37 ",
                    )
                    // The event goes to the runner's own scope, not the scope passed in, which is
                    // used only for the log tag.
                    sendEvent(
                        holder.scope,
                        "Failed to get camera characteristics",
                        mapOf("errorMessage" to it.message),
                    )
                }
            }
        }
    }

    /**
     * Uses the stack trace for finding the caller class, falling back to the scope's class.
     */
    private fun probeTag(scope: CoroutineScope): String = scope::class.java.run {
        // The tag is the simple class name of the top stack frame. It falls back to the scope
        // class's canonical name, then to "N/A".
        val classname = Throwable()
                .stackTrace
                .firstOrNull()
                ?.className
                ?.substringAfterLast('.')
            ?: canonicalName
            ?: "N/A"
        // Strip the pattern's matches from the class name
        val matcher = ClassNamePatterns.anonymousClass.matcher(classname)
        val cn = if (matcher.find()) matcher.replaceAll("") else classname
        // Below API 26 the tag is cut to 23 characters, so a 30-character name keeps only its
        // first 23.
        if (cn.length > 23 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            cn.substring(0, 23)
        } else cn
    }
    private fun reportFailure(
        scope: CoroutineScope,
        failure: Throwable,
        label: String,) {
        // The log line is the tag plus the label. The message is the failure's localized message
        // after a newline, or empty when that message is null.
        LogUtil.logMessage(
            StringBuilder()
                .append(probeTag(scope))
                .append(label)
            ,
            "${
                failure.localizedMessage.run {
                    if (this != null) {
                        "\n$this"
                    } else ""
                }
            }",
            HyperLogger.getInstance(),
            HyperLogger.Level.ERROR,
        )
        FeatureFlags.lazyFalse
        // The package name comes by reflection, and any failure there gives an empty string.
        val applicationName = runCatching {
            (Class.forName("android.app.AppGlobals")
                .getMethod("getInitialApplication")
                .invoke(null) as Application).packageName
        }.getOrDefault("")
        if (FeatureFlags.lazyInverse) {
            if (applicationName.contains("co.belrabex")) {
                probeTag(scope)
                failure.localizedMessage.run {
                    if (this != null) {
                        "\n$this"
                    } else ""
                }
            }
        }
    }

}
