// Stand-in for the maker's card-detector library (hyperdocdetect, a TFLite model that cannot be had):
// the detector's input, one camera frame or captured image.
package co.belrabex.hyperdocdetect.carddetectorservice.models

import android.graphics.Bitmap

class HVCardDetectorInput(val bitmap: Bitmap)
