package co.belrabex.hyperkyc.ui.barcode.overlay

import android.graphics.RectF

/** The hole's bounds under the getter name the scanner screen calls. */
internal fun BarcodePortHoleView.getAreaOfInterest(): RectF = areaOfInterest
