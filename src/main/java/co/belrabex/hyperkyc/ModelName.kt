package co.belrabex.hyperkyc

/** Detection models the document step warms up ahead of use: the card detector and the barcode scanner. */
internal enum class ModelName { DOCUMENT_DEFAULT, DOCUMENT_BARCODE }
