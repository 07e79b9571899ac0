/*
 * make and matches share the private hash and ROUNDS, so a stored value verifies only while the
 * round count and 256-bit key length stay the same.
 */
package com.elvazo.stock.format

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** PBKDF2 password hashing and verification, stored as "salt:hash" in Base64. */
object PasswordCheck {
    /**
     * The count is not stored with the value, so changing it makes every earlier stored string
     * fail to match.
     */
    private const val ROUNDS = 60_000

    fun make(password: String): String {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return b64(salt) + ":" + b64(hash(password, salt))
    }

    fun matches(
        password: String,
        stored: String,
    ): Boolean {
        val parts = stored.split(':')
        // Base64 output contains no colon, so a well-formed value splits into exactly two parts;
        // anything else is rejected instead of throwing.
        if (parts.size != 2) return false
        val salt = runCatching { Base64.getDecoder().decode(parts[0]) }.getOrNull() ?: return false
        val expected = runCatching { Base64.getDecoder().decode(parts[1]) }.getOrNull() ?: return false
        // isEqual compares the whole arrays and returns false when their lengths differ.
        return MessageDigest.isEqual(hash(password, salt), expected)
    }

    private fun hash(
        password: String,
        salt: ByteArray,
    ): ByteArray {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(password.toCharArray(), salt, ROUNDS, 256)
        return factory.generateSecret(spec).encoded
    }

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
