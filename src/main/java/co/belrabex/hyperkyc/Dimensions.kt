package co.belrabex.hyperkyc

import android.content.res.Resources
import kotlin.math.roundToInt

/** This many density-independent pixels, in pixels of the device's display. */
val Int.dpToPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).roundToInt()
