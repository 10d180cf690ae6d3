/*
 * Pairs a bottom sheet dialog with its GpsPermissionBinding so both travel together.
 */
package co.belrabex.hyperkyc

import com.google.android.material.bottomsheet.BottomSheetDialog

class GpsPermissionSheet(
    val dialog: BottomSheetDialog,
    val binding: GpsPermissionBinding
)
