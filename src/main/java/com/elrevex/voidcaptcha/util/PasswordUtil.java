/*
 * Hashes a password with PBKDF2-HMAC-SHA256 and a fresh random 16-byte salt, and verifies one by
 * rerunning the same derivation with the stored salt and comparing the results.
 */
package com.elrevex.voidcaptcha.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 hashes, stored as "salt:hash" in Base64.
 */
public final class PasswordUtil {

    private static final int ITERATIONS = 65536;
    /**
     * 256 bits gives a 32-byte derived key.
     */
    private static final int KEY_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordUtil() {
    }

    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder base64 = Base64.getEncoder();
        return base64.encodeToString(salt) + ":" + base64.encodeToString(pbkdf2(password, salt));
    }

    public static boolean verifyPassword(String password, String storedHash) {
        // parts[0] is the salt and parts[1] the hash; a stored value with no colon makes parts[1]
        // throw ArrayIndexOutOfBoundsException.
        String[] parts = storedHash.split(":");
        byte[] expected = Base64.getDecoder().decode(parts[1]);
        // MessageDigest.isEqual compares in time that does not depend on where the bytes first
        // differ.
        return MessageDigest.isEqual(expected, pbkdf2(password, Base64.getDecoder().decode(parts[0])));
    }

    private static byte[] pbkdf2(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("PBKDF2 is not available", e);
        }
    }
}
