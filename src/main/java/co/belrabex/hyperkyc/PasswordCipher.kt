/*
 * Turns a string-keyed map into JSON, encrypts it under a key stretched from a password, and
 * returns a single Base64 string that carries the salt and IV needed to decrypt it. encryptPayload
 * draws a new salt and IV on each call, passes the password bytes and salt to deriveKey, runs
 * AES-GCM, and packs the three parts into one buffer. deriveKey keeps no state between calls. Any
 * throwable raised inside the try is logged and becomes a null return, but the JSON conversion
 * runs before the try, so its exceptions reach the caller.
 */
package co.belrabex.hyperkyc

import android.app.Application
import android.os.Build
import android.util.Base64
import co.belrabex.hyperlogger.HyperLogger
import org.json.JSONObject
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Password-based encryption of payloads.
 *
 * Wire layout: SALT 16 || IV 12 || CIPHERTEXT_AND_TAG, Base64-encoded
 * without line wraps.
 *
 * KDF: PBKDF2-HMAC-SHA256, 100k iterations, 32-byte key. Implemented with
 * `HmacSHA256` directly on the UTF-8 bytes of the password.
 *
 * Cipher: AES-256-GCM with a 128-bit auth tag.
 */
internal object PasswordCipher {
    /**
     * Salt occupies blob bytes 0 to 15 and is also the salt input to deriveKey.
     */
    private const val SALT_LEN = 16
    /**
     * IV occupies blob bytes 16 to 27.
     */
    private const val IV_LEN = 12
    /**
     * Adds a 16-byte tag, so a payload of "{}" (2 bytes) yields 18 bytes of ciphertext and tag, a
     * 46-byte blob and 64 Base64 characters.
     */
    private const val GCM_TAG_BITS = 128
    /**
     * Each derived block costs 100,000 HMAC calls: one for U_1 and 99,999 in the inner loop.
     */
    private const val ITERATIONS = 100_000
    /**
     * 32 key bytes make SecretKeySpec an AES-256 key.
     */
    private const val KEY_LEN_BYTES = 32

    /** Returns `null` on any crypto failure. */
    fun encryptPayload(password: String, data: Map<String, Any>): String? {
        val plaintext = JSONObject(data).toString()
        return try {
            // A new random salt and IV on every call mean the same password and data give
            // different output each time, and no IV is reused under one key.
            val salt = ByteArray(SALT_LEN).also { SecureRandom().nextBytes(it) }
            val iv = ByteArray(IV_LEN).also { SecureRandom().nextBytes(it) }

            val keyBytes = deriveKey(password.toByteArray(StandardCharsets.UTF_8), salt)
            val key = SecretKeySpec(keyBytes, "AES")

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            // doFinal returns ciphertext || tag concatenated (Java GCM
            // tags are appended by default).
            val ciphertextAndTag = cipher.doFinal(plaintext.toByteArray(StandardCharsets.UTF_8))

            val blob = ByteArray(SALT_LEN + IV_LEN + ciphertextAndTag.size).also {
                System.arraycopy(salt, 0, it, 0, SALT_LEN)
                System.arraycopy(iv, 0, it, SALT_LEN, IV_LEN)
                System.arraycopy(
                    ciphertextAndTag, 0,
                    it, SALT_LEN + IV_LEN, ciphertextAndTag.size,
                )
            }
            // NO_WRAP keeps the encoded blob on one line.
            Base64.encodeToString(blob, Base64.NO_WRAP)
        } catch (e: Throwable) {
            val level = HyperLogger.Level.ERROR
            val logger = HyperLogger.getInstance()
            val builder = StringBuilder()
            // Log tag is the simple class name from the stack, falling back to the canonical name,
            // then "N/A".
            var tag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                ?: PasswordCipher::class.java.canonicalName ?: "N/A"
            val matcher = ClassNamePatterns.anonymousClass.matcher(tag)
            if (matcher.find()) tag = matcher.replaceAll("")
            // Android rejects log tags longer than 23 characters before API 26.
            if (tag.length > 23 && Build.VERSION.SDK_INT < 26) tag = tag.substring(0, 23)
            // Logs the exception message after a fixed prefix at ERROR level.
            MessageLogUtil.logMessage(
                builder.append(tag).append(" - "),
                "1721fd1da33d789d818e924820caee62fc5bac029fa8ff9cd7c0b43844893571${e.message}",
                " ",
                logger,
                level,
            )
            FeatureFlags.lazyFalse

            val packageName = runCatching {
                (Class.forName("android.app.AppGlobals").getMethod("getInitialApplication")
                    .invoke(null) as Application).packageName
            }.getOrDefault("")
            if (FeatureFlags.lazyInverse && packageName.contains("co.belrabex")) {
                // Tag and message are computed here but not written out.
                var consoleTag = StackTraces.firstStackTraceElement("getStackTrace(...)")?.className?.substringAfterLast('.')
                    ?: PasswordCipher::class.java.canonicalName ?: "N/A"
                val consoleMatcher = ClassNamePatterns.anonymousClass.matcher(consoleTag)
                if (consoleMatcher.find()) consoleTag = consoleMatcher.replaceAll("")
                if (consoleTag.length > 23 && Build.VERSION.SDK_INT < 26) consoleTag.substring(0, 23)
                e.message
            }
            // Null is the only failure signal, so callers must check for it.
            null
        }
    }

    /**
     * PBKDF2-HMAC-SHA256 producing a 32-byte key.
     *
     *   U_1 = HMAC(password, salt || INT(i))
     *   U_j = HMAC(password, U_{j-1})
     *   T_i = U_1 XOR U_2 XOR ... XOR U_iterations
     *   key = (T_1 || T_2 || ...)[0:32]
     */
    internal fun deriveKey(password: ByteArray, salt: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // Keyed once with the password; only the message changes between HMAC calls.
        mac.init(SecretKeySpec(password, "HmacSHA256"))
        val hLen = mac.macLength
        // Ceiling division; with SHA-256, hLen is 32, so (32 + 31) / 32 gives one block.
        val blockCount = (KEY_LEN_BYTES + hLen - 1) / hLen

        val derived = ByteArray(KEY_LEN_BYTES)
        var derivedOffset = 0
        for (i in 1..blockCount) {
            // U_1 = HMAC(password, salt || INT(i))
            val saltPlusCounter = ByteArray(salt.size + 4)
            System.arraycopy(salt, 0, saltPlusCounter, 0, salt.size)
            // Counter is written as 4 big-endian bytes, so i = 1 appends 00 00 00 01.
            saltPlusCounter[salt.size + 0] = (i ushr 24).toByte()
            saltPlusCounter[salt.size + 1] = (i ushr 16).toByte()
            saltPlusCounter[salt.size + 2] = (i ushr 8).toByte()
            saltPlusCounter[salt.size + 3] = (i).toByte()

            mac.reset()
            var u = mac.doFinal(saltPlusCounter)
            // Copy so the XOR accumulator does not share storage with u, which is replaced on each
            // round.
            val block = u.copyOf()

            for (j in 1 until ITERATIONS) {
                mac.reset()
                u = mac.doFinal(u)
                for (k in block.indices) block[k] = (block[k].toInt() xor u[k].toInt()).toByte()
            }

            // Caps the last block at the bytes still needed; here one full 32-byte block fills the
            // key.
            val toCopy = minOf(hLen, KEY_LEN_BYTES - derivedOffset)
            System.arraycopy(block, 0, derived, derivedOffset, toCopy)
            derivedOffset += toCopy
        }
        return derived
    }
}
