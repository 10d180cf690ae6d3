package co.belrabex.hyperkyc.ui.nfc

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The spinning wheel of an NFC progress row whose step is under way. */
class HKNFCProgressWheel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ProgressBar(context, attrs) {

    init {
        isIndeterminate = true
    }
}
