/*
 * Holds barcode-screen display options as a Parcelable value with defaults, and exposes them
 * through extension getters that each return one field unchanged.
 */
package co.belrabex.hyperkyc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * The skip delay defaults to 5000 milliseconds, which is five seconds.
 */
@Parcelize
data class BarcodeConfig(
    val showInstructions: Boolean = false,
    val skipButtonDelay: Long = 5000L,
    val showCloseIcon: Boolean = false,
    val showModuleBackButton: Boolean = false,
): Parcelable

fun BarcodeConfig.shouldShowInstructions() = showInstructions

/** Skip is offered this long after scanning starts. */
fun BarcodeConfig.scanTimeoutMillis() = skipButtonDelay

fun BarcodeConfig.showBackButton() = showModuleBackButton

fun BarcodeConfig.showCloseButton() = showCloseIcon
