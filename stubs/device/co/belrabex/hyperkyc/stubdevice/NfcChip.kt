// Stands in for an ISO-DEP (ISO 14443-4) chip card held against the phone's NFC reader, under Robolectric
// (test scope). It holds applications (AID -> data) and answers the commands it is sent, computed from what it
// holds: SELECT by AID (00 A4 04 00) -> 9000, or 6A82 for an AID it doesn't hold; READ BINARY (00 B0, offset in
// P1-P2, Le, 00 = 256) of the selected application -> its data from the offset, 9000, or 6282 when the data end
// before Le bytes, 6B00 at or past the end, 6986 with nothing selected; anything else -> 6D00.
// NfcChipShadow routes android.nfc.tech.IsoDep.transceive to the chip on the reader (use @Config(shadows = ...)).
package co.belrabex.hyperkyc.stubdevice

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.os.Bundle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

class NfcChip(private val applications: Map<String, ByteArray>) {

    private var selected: ByteArray? = null

    fun answer(apdu: ByteArray): ByteArray {
        if (apdu.size < 4 || apdu[0].toInt() != 0x00) return status(0x6E00)
        val p1 = apdu[2].toInt() and 0xFF
        val p2 = apdu[3].toInt() and 0xFF
        return when (apdu[1].toInt() and 0xFF) {
            0xA4 -> {
                val length = if (apdu.size > 4) apdu[4].toInt() and 0xFF else 0
                if (p1 != 0x04 || apdu.size < 5 + length) return status(0x6A86)
                val aid = apdu.copyOfRange(5, 5 + length).joinToString("") { "%02X".format(it) }
                selected = applications.entries.firstOrNull { it.key.equals(aid, ignoreCase = true) }?.value
                status(if (selected == null) 0x6A82 else 0x9000)
            }
            0xB0 -> {
                val data = selected ?: return status(0x6986)
                val offset = ((p1 and 0x7F) shl 8) or p2
                val wanted = if (apdu.size > 4) (apdu[4].toInt() and 0xFF).let { if (it == 0) 256 else it } else 256
                if (offset >= data.size) return status(0x6B00)
                val part = data.copyOfRange(offset, minOf(data.size, offset + wanted))
                part + status(if (part.size < wanted) 0x6282 else 0x9000)
            }
            else -> status(0x6D00)
        }
    }

    /** Holds the chip against the reader: the adapter's reader-mode callback gets an ISO-DEP tag for it. */
    fun tap(adapter: ShadowNfcAdapter) {
        onReader = this
        val tag = ReflectionHelpers.callStaticMethod<Tag>(
            Tag::class.java, "createMockTag",
            ClassParameter.from(ByteArray::class.java, byteArrayOf(1, 2, 3, 4)),
            ClassParameter.from(IntArray::class.java, intArrayOf(3 /* TagTechnology.ISO_DEP */)),
            ClassParameter.from(Array<Bundle>::class.java, arrayOf(Bundle())),
            ClassParameter.from(Long::class.javaPrimitiveType, 0L),
        )
        adapter.dispatchTagDiscovered(tag)
    }

    private fun status(word: Int) = byteArrayOf((word shr 8).toByte(), word.toByte())

    companion object {
        /** The chip now held against the reader; none -> the tag is lost. */
        @JvmStatic
        var onReader: NfcChip? = null
    }
}

@Implements(IsoDep::class)
class NfcChipShadow : ShadowIsoDep() {
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray =
        (NfcChip.onReader ?: throw TagLostException("Tag was lost.")).answer(data)
}
