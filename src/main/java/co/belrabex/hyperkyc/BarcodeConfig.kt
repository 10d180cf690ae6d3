package co.belrabex.hyperkyc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BarcodeConfig(
    val showInstructions: Boolean = false,
    val skipButtonDelay: Long = 5000L,
    val showCloseIcon: Boolean = false,
    val showModuleBackButton: Boolean = false,
): Parcelable
