/*
 * Checks PasswordCheck: a password matches what make returned for it, a one-letter case change
 * does not, a string make did not produce fails without throwing, and two makes of one password
 * differ.
 */
package com.elvazo.stock.format

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordCheckTest {
    @Test fun matchAndMismatch() {
        val stored = PasswordCheck.make("open sesame")
        assertTrue(PasswordCheck.matches("open sesame", stored))
        assertFalse(PasswordCheck.matches("open sesamE", stored))
        assertFalse(PasswordCheck.matches("open sesame", "not-a-hash"))
        // A fresh salt each time.
        assertNotEquals(stored, PasswordCheck.make("open sesame"))
    }
}
