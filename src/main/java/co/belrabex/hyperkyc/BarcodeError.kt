package co.belrabex.hyperkyc

/**
 * Why the barcode module ended without a scan; the fragment turns each into the host's error
 * code (ProcessingError/Unknown 104, PermissionDenied 106, SdkClosed 128, UserCancelled 103).
 */
sealed class BarcodeError {
    object ProcessingError : BarcodeError()
    object Unknown : BarcodeError()
    object PermissionDenied : BarcodeError()
    object SdkClosed : BarcodeError()
    object UserCancelled : BarcodeError()
}
