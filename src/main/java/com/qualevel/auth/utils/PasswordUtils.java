/*
 * Hashes and verifies passwords, picking the algorithm from the shape of the stored hash.
 * verifyPassword dispatches on prefix: $2a$, $2b$ and $2y$ go to the BCrypt library, and $argon2
 * goes to Argon2 reached through reflection. It dispatches hex strings by length: 64, 128 and 32
 * characters go to SHA-256, SHA-512 and MD5, compared in constant time. hashPassword produces
 * Argon2 when that library is on the classpath and otherwise BCrypt at cost 12. detectHashType
 * applies similar rules but only returns a label.
 */
package com.qualevel.auth.utils;

import at.favre.lib.crypto.bcrypt.BCrypt;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Utility helpers for password and hash handling.
 */
public final class PasswordUtils {

    /**
     * This is evaluated once, when the class is loaded, so adding the Argon2 library later
     * requires a restart.
     */
    private static final boolean ARGON2_SUPPORTED = isArgon2Available();

    private PasswordUtils() {}

    public static boolean isArgon2Supported() {
        return ARGON2_SUPPORTED;
    }

    /**
     * Detect which hashing algorithm is most likely used by the provided hash string.
     */
    public static String detectHashType(String hash) {
        if (hash == null || hash.isBlank()) {
            return "Unknown";
        }

        String value = hash.trim();
        if (value.startsWith("$2a$") || value.startsWith("$2b$") || value.startsWith("$2y$")) {
            return "BCrypt";
        }
        if (value.startsWith("$argon2")) {
            return "Argon2";
        }
        // The three hex checks cannot overlap because their lengths differ. The (?i) flag makes
        // uppercase hex match too.
        if (value.matches("(?i)^[a-f0-9]{128}$")) {
            return "SHA512";
        }
        if (value.matches("(?i)^[a-f0-9]{64}$")) {
            return "SHA256";
        }
        if (value.matches("(?i)^[a-f0-9]{32}$")) {
            return "MD5";
        }
        // A long string containing '$' but no known prefix is labelled Unknown. For example,
        // "abc$def" is only 7 characters, so it falls through to Plaintext.
        if (value.contains("$") && value.length() > 30) {
            return "Unknown";
        }
        // This label does not mean it can be verified: verifyPassword returns false for any value
        // that is not a recognized hash.
        return "Plaintext";
    }

    /**
     * Verify a password against a stored hash. Supports BCrypt, Argon2 (when available),
     * SHA-256, SHA-512 and MD5 legacy hashes.
     */
    public static boolean verifyPassword(String password, String storedHash) {
        // A null password, or a null or blank stored hash, always fails.
        if (password == null || storedHash == null || storedHash.isBlank()) {
            return false;
        }

        String hash = storedHash.trim();
        try {
            if (hash.startsWith("$2a$") || hash.startsWith("$2b$") || hash.startsWith("$2y$")) {
                // BCrypt reads the cost and salt from the stored string itself, and only the
                // result's verified flag is returned.
                return BCrypt.verifyer().verify(password.toCharArray(), hash).verified;
            }
            if (hash.startsWith("$argon2")) {
                return verifyArgon2(password, hash);
            }
            // The SHA and MD5 branches recompute the digest as lowercase hex, and slowEquals
            // lowercases both sides, so stored uppercase hex still matches.
            if (hash.matches("(?i)^[a-f0-9]{64}$")) {
                return slowEquals(hash, digest(password, "SHA-256"));
            }
            if (hash.matches("(?i)^[a-f0-9]{128}$")) {
                return slowEquals(hash, digest(password, "SHA-512"));
            }
            if (hash.matches("(?i)^[a-f0-9]{32}$")) {
                return slowEquals(hash, digest(password, "MD5"));
            }
        } catch (Exception ignored) {
            // Any exception, such as a malformed BCrypt string or an unavailable digest algorithm,
            // makes verification fail instead of propagating.
            return false;
        }

        return false;
    }

    /**
     * Hash a password with Argon2 when available, otherwise BCrypt with cost 12.
     */
    public static String hashPassword(String password) {
        if (password == null) {
            return null;
        }

        // If Argon2 is present but hashing returns null, control falls through to BCrypt, so the
        // result is non-null for any non-null password.
        if (ARGON2_SUPPORTED) {
            String argonHash = hashArgon2(password);
            if (argonHash != null) {
                return argonHash;
            }
        }

        // The cost 12 is the log2 of the BCrypt round count, which gives 4096 rounds. A fresh salt
        // is generated for each call.
        return BCrypt.withDefaults().hashToString(12, password.toCharArray());
    }

    /**
     * Hash a pin using the same strategy as passwords.
     */
    public static String hashPin(String pin) {
        // PINs go through the same path, so verifyPassword checks them with the same prefix
        // dispatch.
        return hashPassword(pin);
    }

    private static String digest(String value, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits; a negative byte such as -1 formats as
            // "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static boolean slowEquals(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        // Lowercasing both sides makes the comparison case-insensitive, to match the (?i) patterns
        // used for dispatch.
        byte[] expBytes = expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        byte[] actBytes = actual.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual does not return early at the first differing byte.
        return MessageDigest.isEqual(expBytes, actBytes);
    }

    private static boolean isArgon2Available() {
        try {
            // Only the presence of the factory class is checked here. Later reflective calls can
            // still fail, and that failure is caught at the call site.
            Class.forName("de.mkammerer.argon2.Argon2Factory");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static boolean verifyArgon2(String password, String hash) {
        if (!ARGON2_SUPPORTED) {
            return false;
        }
        try {
            // Each call resolves the class again and creates a new Argon2 instance through
            // Argon2Factory.create().
            Class<?> factoryClass = Class.forName("de.mkammerer.argon2.Argon2Factory");
            Method createMethod = factoryClass.getMethod("create");
            Object argon2 = createMethod.invoke(null);
            Method verifyMethod = argon2.getClass().getMethod("verify", String.class, char[].class);
            return (Boolean) verifyMethod.invoke(argon2, hash, password.toCharArray());
        } catch (Exception e) {
            return false;
        }
    }

    private static String hashArgon2(String password) {
        try {
            Class<?> factoryClass = Class.forName("de.mkammerer.argon2.Argon2Factory");
            Method createMethod = factoryClass.getMethod("create");
            Object argon2 = createMethod.invoke(null);
            Method hashMethod = argon2.getClass().getMethod("hash", int.class, int.class, int.class, char[].class);
            // The arguments follow that library's hash signature: 3 iterations, 65536 KiB (64 MiB)
            // of memory and parallelism 1. Any reflection failure returns null, which makes
            // hashPassword fall back to BCrypt.
            return (String) hashMethod.invoke(argon2, 3, 65536, 1, password.toCharArray());
        } catch (Exception e) {
            return null;
        }
    }
}
