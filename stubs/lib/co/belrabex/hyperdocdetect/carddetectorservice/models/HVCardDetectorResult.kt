// Stand-in for the maker's card-detector library (hyperdocdetect): the detected card's box,
// normalised to 0..1 of the input image, its score, and the height of the detector's input grid.
package co.belrabex.hyperdocdetect.carddetectorservice.models

class HVCardDetectorResult(
    val normalisedTopLeftX: Float,
    val normalisedTopLeftY: Float,
    val normalisedBottomRightX: Float,
    val normalisedBottomRightY: Float,
    val score: Float,
    val tfliteInputShapeHeight: Int,
)
