/*
 * Checks that two hashes of one password differ, that the plain text does not appear in the hash,
 * and that verification is case-sensitive.
 */
package com.elrevex.voidcaptcha;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevex.voidcaptcha.util.PasswordUtil;

import org.junit.jupiter.api.Test;

class PasswordUtilTest {

    @Test
    void hashesAreSaltedAndOnlyTheRightPasswordMatches() {
        String first = PasswordUtil.hashPassword("secret1");
        // The two hashes differ because each call draws a new salt.
        assertNotEquals(first, PasswordUtil.hashPassword("secret1"));
        assertFalse(first.contains("secret1"));
        assertTrue(PasswordUtil.verifyPassword("secret1", first));
        assertFalse(PasswordUtil.verifyPassword("Secret1", first));
    }
}
