package co.belrabex.hyperkyc

/** Colour state of the selfie cutout border. */
enum class FaceStatus { NEUTRAL, SUCCESS, ERROR }
