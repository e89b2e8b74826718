/*
 * Checks the password rules, the failed-login lock and hash handling against one server started
 * for the whole class with default settings. Two tests type commands through the base class
 * helpers, then read back the player's lines and login state. The other two call detectHashType
 * and verifyPassword directly, using digests built by the shared hex helper. Each test uses its
 * own player names, because the server and its database persist across all tests in the class.
 */
package com.qualevel.auth;

import static com.qualevel.auth.PlayerJobsTest.hex;
import static com.qualevel.auth.utils.PasswordUtils.detectHashType;
import static com.qualevel.auth.utils.PasswordUtils.verifyPassword;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import at.favre.lib.crypto.bcrypt.BCrypt;

/**
 * The rules under register and login: password rules, the three-try lock, and the hash formats.
 */
class PasswordRulesTest extends PluginTestBase {

    @BeforeAll
    static void start() throws Exception {
        // An empty map leaves config.yml unwritten, so the plugin runs on its own defaults.
        startServer(Map.of());
    }

    @Test
    void registerRulesHoldAtTheLengthBoundaryAndIgnoreCase() {
        // abcd5 has five characters, one under the minimum of six. QwErTy is refused as common
        // although its letters are mixed, so the common-password check ignores case. Neither
        // attempt logs the player in.
        run("join Bound", "Bound /register abcd5 abcd5", "Bound /register QwErTy QwErTy");
        assertTrue(got("Bound", "Password must be 6-128 characters!"));
        assertTrue(got("Bound", "Password is too common!"));
        assertFalse(loggedIn("Bound"));
        // Abc12x is exactly six characters, the lowest accepted length.
        run("Bound /register Abc12x Abc12x");
        assertTrue(loggedIn("Bound"));
    }

    @Test
    void aSuccessResetsTheCountAndTheLockOutlastsARejoin() {
        register("Lock", "lockPass1");
        // bad1 and bad2 leave two attempts and then one; the right password on the third try still
        // succeeds.
        run("Lock /logout", "Lock /login bad1", "Lock /login bad2", "Lock /login lockPass1");
        assertTrue(got("Lock", "Incorrect password (1 attempts left)"));
        assertTrue(loggedIn("Lock"));

        run("Lock /logout", "Lock /login bad3");
        // received keeps every line since the player joined, so the count of two covers bad1's
        // line and bad3's. bad3 showing two attempts left again proves the success reset the
        // count.
        assertEquals(2, received("Lock").stream().filter(l -> l.contains("(2 attempts left)")).count());
        // bad3, bad4 and bad5 are three wrong tries in a row, so the lock then refuses even the
        // right password after the player quits and joins again.
        run("Lock /login bad4", "Lock /login bad5", "quit Lock", "join Lock", "Lock /login lockPass1");
        assertTrue(got("Lock", "Account locked! Too many failed attempts."));
        assertFalse(loggedIn("Lock"));
    }

    @Test
    void hashTypesAreDetected() throws Exception {
        assertEquals("BCrypt", detectHashType("$2a$10$abcdefghijklmnopqrstuv"));
        assertEquals("BCrypt", detectHashType("$2b$10$abcdefghijklmnopqrstuv"));
        // Surrounding spaces are trimmed before the prefix is checked.
        assertEquals("BCrypt", detectHashType(" $2y$10$abcdefghijklmnopqrstuv "));
        assertEquals("Argon2", detectHashType("$argon2id$v=19$m=65536,t=3,p=1$c2FsdA$aGFzaA"));
        // Hex digests are told apart by length and match in either case: 128 characters for
        // SHA-512, 64 for SHA-256 and 32 for MD5.
        assertEquals("SHA512", detectHashType(hex("SHA-512", "x")));
        assertEquals("SHA256", detectHashType(hex("SHA-256", "x").toUpperCase()));
        assertEquals("MD5", detectHashType(hex("MD5", "x")));
        // A 40-character SHA-1 digest fits none of those lengths, so it counts as plaintext.
        assertEquals("Plaintext", detectHashType(hex("SHA-1", "x")));
        assertEquals("Plaintext", detectHashType("secret12"));
        // A $-prefixed format other than BCrypt or Argon2 is Unknown, as are blank and null input.
        assertEquals("Unknown", detectHashType("$pbkdf2-sha256$29000$N2bMWSuFsLY$9Jq4"));
        assertEquals("Unknown", detectHashType(" "));
        assertEquals("Unknown", detectHashType(null));
    }

    @Test
    void eachHashFormatVerifiesItsOwnPasswordOnly() throws Exception {
        for (String algorithm : new String[] {"SHA-256", "SHA-512", "MD5"}) {
            String hash = hex(algorithm, "right123");
            assertTrue(verifyPassword("right123", hash), algorithm);
            // Hex comparison ignores case, so an uppercase stored digest still verifies.
            assertTrue(verifyPassword("right123", hash.toUpperCase()), algorithm);
            assertFalse(verifyPassword("wrong123", hash), algorithm);
        }
        for (BCrypt.Version version : new BCrypt.Version[] {BCrypt.Version.VERSION_2A, BCrypt.Version.VERSION_2B,
                BCrypt.Version.VERSION_2Y}) {
            // Cost 4 keeps hashing fast while still producing a real hash in each version.
            String hash = BCrypt.with(version).hashToString(4, "right123".toCharArray());
            assertTrue(verifyPassword("right123", hash), hash);
            assertFalse(verifyPassword("wrong123", hash), hash);
        }
        // Neither a SHA-1 digest nor the bare password verifies, even though each one matches
        // right123.
        assertFalse(verifyPassword("right123", hex("SHA-1", "right123")));
        assertFalse(verifyPassword("right123", "right123"));
        assertFalse(verifyPassword("", " "));
        // A null password returns false instead of throwing.
        assertFalse(verifyPassword(null, hex("MD5", "right123")));
    }
}
