package co.belrabex.hyperkyc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Document types with the width/height ratio of the camera cutout (ISO/IEC 7810 sizes).
 */
@Parcelize
enum class DocTypeConfigs(val cutoutAspectRatio: Float) : Parcelable {
    /** ID-1 card: 85.60 x 53.98 mm. */
    CARD(85.60f / 53.98f),
    /** ID-3 passport page: 125 x 88 mm. */
    PASSPORT(125f / 88f);

    companion object {
        /** The entry named by the document's type, ignoring case; any other type is a card. */
        fun create(type: String): DocTypeConfigs =
            entries.firstOrNull { it.name.equals(type, ignoreCase = true) } ?: CARD
    }
}
