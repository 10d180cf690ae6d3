/*
 * Builds and shows an AlertDialog from the resource IDs, listener and cancelable flag set on the
 * helper before show is called. Each call to show dismisses a dialog still showing from the
 * previous call, then builds a new one, so changed properties take effect on the next call.
 */
package co.belrabex.hyperkyc

import android.app.AlertDialog
import android.content.Context
import co.belrabex.hyperlogger.HyperLogger

internal class ActionDialogHelper(private val context: Context) {

    /**
     * Keeps the last dialog built, so that the next call to show can dismiss it before replacing
     * it.
     */
    private var dialog: AlertDialog? = null

    var cancelable = false
    var titleResId: Int? = null
    var messageResId: Int? = null
    var positiveButtonResId: Int? = null
    var positiveListener: ((AlertDialog) -> Unit)? = null

    fun show() {
        HyperLogger.d(message = "d108140c3600678ab274516d78fcc82252c9009768c1714036aa8aa8240ee187")
        dialog?.let {
            if (it.isShowing) {
                HyperLogger.d("a883f4c08163b4e9c4f2f5b40e18255f15a072e35a15406af4cf61656ac2c21c")
                it.dismiss()
            }

            this@ActionDialogHelper.dialog = null
        }

        dialog = with(AlertDialog.Builder(context)) {
            titleResId?.let { setTitle(it) }
            messageResId?.let { setMessage(it) }

            positiveButtonResId?.let {
                setPositiveButton(this@ActionDialogHelper.context.getString(it)) { dialog, _ ->
                    HyperLogger.d("6da9a361dd60cbfe27f0c25311ec7c07ec1c836e8c43363f03684d1e2dd01a01")
                    // invoke returns Unit, which is never null, so the dialog is dismissed here
                    // only when no listener is set.
                    positiveListener?.invoke(dialog as AlertDialog) ?: dialog.dismiss()
                }
            }

            setCancelable(cancelable)
            create()
        }
        dialog?.show()
        HyperLogger.d("ecd27d1cc2938289ada51f1efa190f564ef81e4ed2b8ecc05b5e513a6e8a85cf")
    }
}
