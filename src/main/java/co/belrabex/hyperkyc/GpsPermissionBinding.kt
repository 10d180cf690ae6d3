package co.belrabex.hyperkyc

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.Group
import androidx.viewbinding.ViewBinding

/** Views of hk_gps_permission_bottom_sheet (bound in showGPSSettingsBottomSheet). */
class GpsPermissionBinding(
    val root: CardView,
    val btnAllow: Button,
    val btnCancel: Button,
    val groupButtons: Group,
    val progressFetching: ProgressBar,
    val tvSubtitle: TextView,
    val tvTitle: TextView,
) : ViewBinding {
    override fun getRoot(): View = root

    /** The sheet's message, swapped for [loaderView] while the location is fetched. */
    val messageView: View get() = tvSubtitle
    val loaderView: View get() = progressFetching
}
