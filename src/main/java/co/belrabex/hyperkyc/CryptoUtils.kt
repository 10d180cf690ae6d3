/*
 * Creates AES-GCM key material and encrypts strings with it or with an RSA public key, returning
 * Base64 text without line breaks. newAesContext builds a CryptoContext holding a SecretKeySpec
 * and a 12-byte IV. AesEncryptor reads the key and IV from that context each time it builds a
 * cipher. RsaEncryptor parses its key once at construction and creates a new OAEP cipher for each
 * call.
 */
package co.belrabex.hyperkyc

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {

    /**
     * Generates a CryptoContext containing a new 256-bit (32 byte) random AES key
     * and a new 96-bit (12 byte) random IV (nonce).
     */
    @JvmStatic
    fun newAesContext(): CryptoContext {
        // Every character in this alphabet is ASCII, so each one becomes exactly one UTF-8 byte
        // below.
        val keyString = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + "0123456789" + "!@#$%^&*()-_=+"

        val random = SecureRandom() // Thread-safe CSPRNG

        val stringBuilder = StringBuilder()
        // Thirty-two draws give a 32-byte key, the size AES treats as 256-bit.
        for (i in 1..32) {
            val randomIndex = random.nextInt(keyString.length)
            stringBuilder.append(keyString[randomIndex])
        }
        val aesKey = stringBuilder.toString().toByteArray(Charsets.UTF_8)
        val rawKey = SecretKeySpec(aesKey, "AES")

        // Twelve bytes is the IV length that createCipher passes to GCMParameterSpec.
        val ivBytes = ByteArray(12)
        SecureRandom().nextBytes(ivBytes)

        return CryptoContext(rawKey, ivBytes)
    }

    /**
     * Class for AES-GCM (Galois/Counter Mode) Encryption using CryptoContext.
     */
    class AesEncryptor(private val ctx: CryptoContext) {

        fun encrypt(data: String): String {
            val cipher = createCipher(Cipher.ENCRYPT_MODE)
            // With a 128-bit tag, doFinal appends 16 tag bytes, so a 2-byte input gives 18 bytes,
            // which Base64 turns into 24 characters.
            val encryptedData = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
        }

        fun createCipher(opMode: Int): Cipher {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")

            // The IV is cloned so the spec gets its own array rather than the context's.
            cipher.init(
                opMode,
                ctx.aesKey,
                GCMParameterSpec(128, ctx.iv.clone())
            )
            return cipher
        }
    }

    /**
     * Class for RSA Encryption.
     */
    class RsaEncryptor(base64Key: String?) {
        /**
         * A null key fails construction with IllegalStateException; otherwise the Base64 text,
         * decoded with the DEFAULT flag, must be an X.509 SubjectPublicKeyInfo encoding for
         * generatePublic to succeed.
         */
        private val publicKey: PublicKey = if (base64Key != null) {
            val keyBytes = Base64.decode(base64Key, Base64.DEFAULT)
            val spec = X509EncodedKeySpec(keyBytes)
            val keyFactory = KeyFactory.getInstance("RSA")
            keyFactory.generatePublic(spec)
        } else {
            throw IllegalStateException("Public key missing")
        }

        fun encrypt(data: String): String {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            // OAEP with SHA-256 caps the input at the modulus length minus 66 bytes, so a 2048-bit
            // key allows 256 - 66 = 190 bytes and longer UTF-8 input makes doFinal throw; the
            // output length equals the modulus length.
            val encryptedData = cipher.doFinal(data.toByteArray(Charsets.UTF_8))
            return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
        }

        /**
         * Works like the String overload but takes raw bytes, so no charset conversion applies.
         */
        fun encrypt(data: ByteArray): String {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            val dataToEncrypt = data
            val encryptedData = cipher.doFinal(dataToEncrypt)
            return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
        }
    }
}
