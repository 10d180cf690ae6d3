package co.belrabex.hyperkyc

import android.net.Uri

/**
 * A picked document's uri together with the module, side and document it belongs to.
 */
data class RecoveredDocumentPick(
    val uri: Uri,
    val moduleTag: String,
    val side: String,
    val documentId: String
)
