/*
 * Maps remote image and animation URLs to local asset file names, and reports whether a Uri is one
 * of those URLs. The check compares the Uri's full text against the map keys, so adding a URL to
 * the map is what makes it recognised.
 */
package co.belrabex.hyperkyc

import android.net.Uri

object AssetUrls {

    /**
     * Keys are complete URL strings and values are file names. The same base name can appear twice
     * with different extensions, as tick.svg and tick.png do, and each maps to its own file.
     */
    val assetNameByUrl = mapOf(
        "https://assets.edge.kycvendor.example/sdk/default/images/PictureOrImages.svg" to "uploadPicturesImageSrc.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/pdfDocument.svg" to "uploadDocumentImageSrc.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/fileUploadIcon.svg" to "fileUploadButtonIconSrc.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/secureImage.svg" to "secureIcon.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/formDropDownArrow.svg" to "formDropDownArrowIcon.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/disabledDropDown.svg" to "formDropDownArrowDisabledIcon.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/documentNextButton.svg" to "documentNextButton.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/gkycShield.png" to "footerShield.png",
        "https://assets.edge.kycvendor.example/sdk/default/images/backButton.svg" to "backButton.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/genericLoader.lottie" to "genericLottieLoader.lottie",
        "https://assets.edge.kycvendor.example/sdk/default/images/deleteIcon.svg" to "fileUploadDeleteIcon.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/dropdown.svg" to "dropdownArrow.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/tick.svg" to "countrySelectedTick.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/tick.png" to "tick.png",
        "https://assets.edge.kycvendor.example/sdk/default/images/gkycExclamation.png" to "exclamation.png",
        "https://assets.edge.kycvendor.example/sdk/default/images/closeButton.svg" to "closeButton.svg",
        "https://assets.edge.kycvendor.example/sdk/default/images/Date.png" to "enabledLightDatePickerIcon.png",
        "https://assets.edge.kycvendor.example/sdk/default/images/disabledDatePickerIcon.png" to "disabledDatePickerIcon.png",
        "https://assets.edge.kycvendor.example/sdk/default/images/whiteCameraIcon.png" to "documentChoiceScreenCaptureButtonIcon.png",
        "https://assets.edge.kycvendor.example/sdk/default/images/whiteUploadIcon.png" to "documentChoiceScreenUploadButtonIcon.png",
        "https://assets.edge.kycvendor.example/sdk/default/images/cross.png" to "documentCross.png",
    )

    /**
     * Matches on uri.toString() exactly, with no normalisation. For example, the tick.svg URL with
     * "?v=2" appended, or with a trailing slash, is not a key, so the result is false.
     */
    fun isKnownAssetUrl(uri: Uri): Boolean =
        assetNameByUrl.containsKey(uri.toString())
}
