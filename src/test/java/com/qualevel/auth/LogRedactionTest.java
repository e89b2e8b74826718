/*
 * Checks SanitizedLogger.sanitizeMessage on sample messages, either against an exact expected
 * result or by asserting that a secret is absent. Each test calls only sanitizeMessage, through
 * one shared instance that wraps an anonymous java.util.logging logger.
 */
package com.qualevel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import com.qualevel.auth.utils.SanitizedLogger;

/**
 * What the log files and the console never show: SanitizedLogger.sanitizeMessage.
 */
class LogRedactionTest {

    /**
     * An anonymous logger has no name, so it needs no named-logger setup.
     */
    static final SanitizedLogger LOG = new SanitizedLogger(Logger.getAnonymousLogger());

    static String clean(String message) {
        return LOG.sanitizeMessage(message);
    }

    static void hides(String secret, String message) {
        String cleaned = clean(message);
        // The cleaned text is the failure message, so a failing check shows what got through.
        assertFalse(cleaned.contains(secret), cleaned);
    }

    @Test
    void passwordsAndHashesAreRedacted() {
        // Besides hiding the value, the sanitizer rewrites the label "Password:" as "password=".
        assertEquals("reset password=[REDACTED] for Bob", clean("reset Password: hunter22 for Bob"));
        hides("hunter22", "pwd=hunter22");
        hides("hunter22", "pass = hunter22");
        hides("5e884898da", "stored hash=5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8");
        hides("tok3n", "token: tok3n");
        // Builds a 60-character string in BCrypt form: the 7-character prefix plus 53 characters.
        String bcrypt = "$2a$12$" + "R9h/cIPz0gi.URNNX3kh2OPST9/PgBkqquzi.Ss7KIUgO2t0jWMUW".substring(0, 53);
        // The $2y$ prefix is redacted as well as $2a$.
        assertEquals("old [HASH-REDACTED] new [HASH-REDACTED]", clean("old " + bcrypt + " new " + bcrypt.replace("$2a$", "$2y$")));
    }

    @Test
    void pinAndTwoFactorCodesAreRedacted() {
        // strip() lets the check ignore any surrounding whitespace the sanitizer leaves.
        assertEquals("pin=[REDACTED] set", clean("pin: 1234 set").strip());
        hides("654321", "2fa=654321");
        hides("123456", "totp: 123456 ok");
        hides("ABCD2345", "Discord code: ABCD2345");
    }

    @Test
    void emailsAndAddressesAreRedactedButALoginIpStays() {
        // The email is replaced whole, and the port survives after the address is replaced.
        assertEquals("mail [EMAIL-REDACTED] from [IP-REDACTED]:25565", clean("mail bob.smith@example.co.uk from 192.168.1.20:25565"));
        // An address after the "login-ip:" label is left as it is.
        assertEquals("Bob login-ip: 192.168.1.20", clean("Bob login-ip: 192.168.1.20"));
    }

    @Test
    void sensitiveCommandsKeepOnlyTheirName() {
        // The arguments collapse to a single "****", and the command keeps its letter case, as
        // "/REG" shows.
        assertEquals("Bob issued /login ****", clean("Bob issued /login hunter22"));
        assertEquals("/REG ****", clean("/REG hunter22 hunter22"));
        assertEquals("/cp ****", clean("/cp oldPass1 newPass2"));
        // Sensitive sub-commands keep their name, while "/auth status" passes untouched.
        assertEquals("/auth login ****", clean("/auth login hunter22"));
        assertEquals("/2fa disable ****", clean("/2fa disable hunter22"));
        assertEquals("Bob issued /auth status", clean("Bob issued /auth status"));
    }

    @Test
    void uuidsAreRedactedOnlyWhenThereAreMoreThanThree() {
        // Three UUIDs pass unchanged; adding a fourth replaces all four.
        String three = UUID.randomUUID() + " " + UUID.randomUUID() + " " + UUID.randomUUID();
        assertEquals(three, clean(three));
        assertEquals("[UUID] [UUID] [UUID] [UUID]", clean(three + " " + UUID.randomUUID()));
    }

    @Test
    void plainMessagesPassUnchanged() {
        assertEquals("Bob joined the game (3 players online)", clean("Bob joined the game (3 players online)"));
        // An empty string stays empty, and null comes back as null.
        assertEquals("", clean(""));
        assertNull(clean(null));
    }
}
