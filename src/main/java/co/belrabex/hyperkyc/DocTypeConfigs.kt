package co.belrabex.hyperkyc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Enum with no constants, made Parcelable through Parcelize.
 */
@Parcelize
enum class DocTypeConfigs : Parcelable
