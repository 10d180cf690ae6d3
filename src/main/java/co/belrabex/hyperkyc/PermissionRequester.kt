package co.belrabex.hyperkyc

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * The sheet shown after a runtime permission was denied: Allow hands back to the listener's
 * onCaptureStart (ask again, or open the settings), Cancel to its onCaptureEnd (the denial stands).
 * Texts come from the step's text configs under `<textConfigKey>_title`, `_desc`, `_button`.
 */
class PermissionRequester {

    fun requestPermission(
        permission: String,
        texts: Map<*, *>?,
        activity: Activity,
        listener: CaptureListener,
        useBranding: Boolean,
        textConfigKey: String? = null,
    ) {
        if (!ActivityStatus.isActivityUsable(activity)) return
        val dialog = BottomSheetDialog(activity)
        val root = LayoutInflater.from(activity).inflate(R.layout.hk_gps_permission_bottom_sheet, null, false)
        fun text(suffix: String, default: Int) =
            textConfigKey?.let { texts?.get("${it}_$suffix") as? String } ?: activity.getString(default)
        root.findViewById<TextView>(R.id.tvTitle)!!.text = text("title", R.string.hk_permission_title)
        root.findViewById<TextView>(R.id.tvSubtitle)!!.text = text("desc", R.string.hk_permission_subtitle)
        root.findViewById<View>(R.id.includeBranding)!!.visibility = if (useBranding) View.VISIBLE else View.GONE
        root.findViewById<Button>(R.id.btnAllow)!!.apply {
            text = text("button", R.string.hk_permission_allow)
            setOnClickListener {
                dialog.dismiss()
                listener.onCaptureStart()
            }
        }
        root.findViewById<Button>(R.id.btnCancel)!!.setOnClickListener {
            dialog.dismiss()
            listener.onCaptureEnd()
        }
        dialog.setCancelable(false)
        dialog.setContentView(root)
        dialog.show()
    }
}
