/*
 * Drives each player command through console lines such as "join Name" and "Name /login pw". It
 * then checks the chat, title, actionbar and effect lines the player received, and the login state
 * the plugin reports. One server is started for the class, so each test uses its own player names.
 * Several tests clear the received lines first so that earlier output cannot satisfy a later
 * check. storedHash and waitFor are shared helpers, and ServerJobsTest also calls waitFor.
 */
package com.qualevel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import at.favre.lib.crypto.bcrypt.BCrypt;

/**
 * The players' jobs, typed at the stand-in server's console.
 */
class PlayerJobsTest extends PluginTestBase {

    /**
     * The refusal a player receives as a chat line when moving, chatting or running commands such
     * as /logout, /cp or /registerpin before logging in.
     */
    static final String LOCKED = "chat: Please login or register first!";

    @BeforeAll
    static void start() throws Exception {
        startServer(Map.of());
    }

    @Test
    void registerLogoutAndLogin() {
        register("Alice", "s3cretPass");
        assertTrue(got("Alice", "Registration successful! You are now logged in."));
        assertTrue(loggedIn("Alice"));

        run("Alice /logout");
        assertFalse(loggedIn("Alice"));
        assertTrue(got("Alice", "You have been logged out."));

        run("Alice /login s3cretPass");
        assertTrue(got("Alice", "Login successful!"));
        assertTrue(loggedIn("Alice"));
    }

    /**
     * Reads the password_hash column of the player's stored row, found by the UUID the server gave
     * that name. Call it only for a registered player: getPlayerData returns null for a name
     * without an account, as the Rupert test shows.
     */
    static String storedHash(String player) {
        return (String) plugin.getDatabaseManager().getPlayerData(server.player(player).getUniqueId()).get("password_hash");
    }

    /**
     * Polls every 100 ms until the condition holds or millis have passed, then evaluates it once
     * more, so a condition that turns true during the last sleep still counts. With 8000 ms this
     * is at most about 80 polls.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @Test
    void joinPromptsANewNameToRegisterAndFreezesThePlayer() throws Exception {
        // Nova is a new name, so joining shows the register prompts and applies blindness and
        // slowness, and the move is refused.
        run("join Nova", "move Nova");
        List<String> lines = received("Nova");
        assertTrue(lines.contains("title: ATLAS AUTH | ⚠ Please register: /register <password> <confirm>"), lines::toString);
        assertTrue(lines.contains("chat: [AtlasAuth] Welcome! Please register with /register <password> <confirm>"));
        assertTrue(lines.contains("actionbar: ⚠ You must register to play!"));
        assertTrue(lines.contains("effect+: BLINDNESS") && lines.contains("effect+: SLOWNESS"));
        assertTrue(got("Nova", "move refused"));
        // A name without an account is never told to log in.
        assertFalse(got("Nova", "Please login with"));
        // the reminders rotate every three seconds
        assertTrue(waitFor(() -> got("Nova", "actionbar: Use /register <password> <confirm>"), 8000));
    }

    @Test
    void movingChattingAndOtherCommandsWaitForLogin() {
        // Mia joins only to see whether Luke's chat reaches others. Luke's move, chat, /logout and
        // /cp each draw one LOCKED line, four in all. /cp is refused before its missing arguments
        // are checked, so no Usage line appears.
        run("join Luke", "join Mia", "move Luke", "chat Luke hello there", "Luke /logout", "Luke /cp a b");
        assertEquals(4, received("Luke").stream().filter(LOCKED::equals).count());
        assertFalse(got("Mia", "<Luke> hello there"));
        assertTrue(got("Luke", "move refused"));
        assertFalse(got("Luke", "Usage"));

        run("Luke /register lukePass1 lukePass1");
        // Clearing drops the earlier LOCKED lines, so the last check sees only what happens after
        // registering.
        server.clearReceived();
        run("move Luke", "chat Luke hello again", "Luke /cp");
        assertTrue(got("Luke", "moved: 1.5, 64.0, 0.5"));
        assertTrue(got("Mia", "<Luke> hello again"));
        assertTrue(got("Luke", "Usage: /changepassword <oldpassword> <newpassword>"));
        assertFalse(got("Luke", LOCKED));
    }

    @Test
    void registerStoresABcryptHashAndRefusesBadPasswords() {
        // Each line breaks one rule: a single argument, two different passwords, five characters,
        // 129 characters, a common password, and the player's own name in different letter case.
        run("join Rupert", "Rupert /register onlyOne1", "Rupert /register abcdef12 abcdef13",
                "Rupert /register abc12 abc12", "Rupert /register " + "a".repeat(129) + " " + "a".repeat(129),
                "Rupert /register password password", "Rupert /register rUPERT rUPERT");
        assertTrue(got("Rupert", "Usage: /register <password> <confirm>"));
        assertTrue(got("Rupert", "Passwords do not match!"));
        // Both the 5-character and the 129-character password break the 6-128 length rule, hence
        // two lines.
        assertEquals(2, received("Rupert").stream().filter(l -> l.contains("Password must be 6-128 characters!")).count());
        assertTrue(got("Rupert", "Password is too common!"));
        assertTrue(got("Rupert", "Password cannot be your username!"));
        // None of the failed attempts stores a row.
        assertNull(plugin.getDatabaseManager().getPlayerData(server.player("Rupert").getUniqueId()));

        // /reg is an alias of /register.
        run("Rupert /reg rupPass11 rupPass11");
        assertTrue(loggedIn("Rupert"));
        assertTrue(got("Rupert", "title: REGISTERED! | Welcome to the server"));
        assertTrue(got("Rupert", "effect-: BLINDNESS"));
        // The stored value is a BCrypt hash of the password, not the password itself.
        assertTrue(BCrypt.verifyer().verify("rupPass11".toCharArray(), storedHash("Rupert")).verified);

        run("Rupert /register other123 other123");
        assertTrue(got("Rupert", "You are already registered!"));
    }

    @Test
    void loginChecksBcryptAndLocksAfterThreeWrongTries() throws Exception {
        register("Lena", "lenaPass1");
        String hash = storedHash("Lena");
        // /login with no argument prints its usage; /l is the short alias.
        run("Lena /logout", "Lena /login", "Lena /l lenaPass1");
        assertTrue(got("Lena", "Usage: /login <password>"));
        assertTrue(got("Lena", "title: WELCOME BACK! | Enjoy your stay"));
        assertTrue(loggedIn("Lena"));
        // A login against a BCrypt hash leaves the stored hash unchanged, unlike the legacy hashes
        // tested below.
        assertEquals(hash, storedHash("Lena"));

        run("Lena /login lenaPass1");
        assertTrue(got("Lena", "You are already logged in!"));
        // wrong1 leaves two attempts, wrong2 leaves one, and wrong3 reaches the limit of three
        // shown in the title.
        run("Lena /logout", "Lena /l wrong1", "Lena /l wrong2", "Lena /l wrong3");
        assertTrue(got("Lena", "Incorrect password (2 attempts left)"));
        assertTrue(got("Lena", "title: WRONG PASSWORD | Attempts: 3/3"));
        // Clearing ensures the lock message comes from the right-password login that follows.
        server.clearReceived();
        run("Lena /l lenaPass1");
        assertTrue(got("Lena", "Account locked! Too many failed attempts."));
        assertFalse(loggedIn("Lena"));

        // the lock ends security.lockout-seconds after the last wrong try
        plugin.getConfig().set("security.lockout-seconds", 1);
        // 1100 ms is just over the one-second lockout set above.
        Thread.sleep(1100);
        run("Lena /l lenaPass1");
        // The lockout goes back to 300 seconds before the assertion, so later tests on this server
        // get 300 even if the assertion fails.
        plugin.getConfig().set("security.lockout-seconds", 300);
        assertTrue(loggedIn("Lena"));
    }

    @Test
    void loginAcceptsLegacyHexHashesAndRehashesThemWithBcrypt() throws Exception {
        // Each name gets a row written straight to the database, holding the unsalted hex digest
        // of the name plus Old1 in the algorithm mapped to it.
        Map<String, String> legacy = Map.of("Shaun", "SHA-256", "Shirley", "SHA-512", "Mandy", "MD5");
        for (Map.Entry<String, String> e : legacy.entrySet()) {
            String name = e.getKey();
            run("join " + name);
            assertTrue(plugin.getDatabaseManager().registerPlayer(server.player(name).getUniqueId(), name,
                    hex(e.getValue(), name + "Old1"), "127.0.0.1"));
            // The wrong try first shows that legacy hashes also count attempts. The right try logs
            // in and replaces the digest with a BCrypt hash ($2 prefix) of the same password.
            run(name + " /login " + name + "Wrong", name + " /login " + name + "Old1");
            assertTrue(got(name, "Incorrect password (2 attempts left)"), name);
            assertTrue(loggedIn(name), name);
            assertTrue(storedHash(name).startsWith("$2"), name);
            assertTrue(BCrypt.verifyer().verify((name + "Old1").toCharArray(), storedHash(name)).verified, name);
        }
    }

    @Test
    void loginBindsAnAccountStoredUnderAnotherUuidToTheJoiningOne() throws Exception {
        // The account is stored under a random UUID, not the one the server assigns Otto, with a
        // SHA-256 digest.
        UUID old = UUID.randomUUID();
        plugin.getDatabaseManager().registerPlayer(old, "Otto", hex("SHA-256", "ottoPass1"), "10.0.0.9");
        run("join Otto");
        // The name alone is enough for Otto to be greeted as a returning player.
        assertTrue(got("Otto", "Welcome back! Please login with /login <password>"));
        run("Otto /login wrongPass1");
        // A wrong password leaves the row under the old UUID.
        assertNotNull(plugin.getDatabaseManager().getPlayerData(old), "bound only by the right password");
        run("Otto /login ottoPass1");
        assertTrue(loggedIn("Otto"));
        // The right password moves the account: nothing remains under the old UUID, and the
        // joining UUID now maps to Otto.
        assertNull(plugin.getDatabaseManager().getPlayerData(old));
        assertEquals("Otto", plugin.getDatabaseManager().getPlayerName(server.player("Otto").getUniqueId()));
    }

    @Test
    void logoutLocksThePlayerAgain() {
        register("Max", "maxPass11");
        // Clearing ensures the blindness and actionbar lines come from the logout, not from the
        // earlier join.
        server.clearReceived();
        // The second /logout is itself refused with LOCKED, because the player is no longer logged
        // in.
        run("Max /logout", "move Max", "Max /logout");
        assertFalse(loggedIn("Max"));
        assertTrue(got("Max", "effect+: BLINDNESS"));
        assertTrue(got("Max", "actionbar: ⚠ You must login to play!"));
        assertTrue(got("Max", "move refused"));
        assertTrue(got("Max", LOCKED));
    }

    @Test
    void changePasswordChecksTheOldOneAndTheRules() {
        register("Cora", "coraPass1");
        // Each /cp breaks one rule in turn: one argument, a wrong old password, three characters,
        // the same password again, a common password, and the name in capitals.
        run("Cora /cp onlyOne1", "Cora /cp wrongOld1 newPass22", "Cora /cp coraPass1 abc", "Cora /cp coraPass1 coraPass1",
                "Cora /cp coraPass1 qwerty", "Cora /cp coraPass1 CORA");
        assertTrue(got("Cora", "Usage: /changepassword <oldpassword> <newpassword>"));
        assertTrue(got("Cora", "✖ Incorrect password!"));
        assertTrue(got("Cora", "New password must be 6-128 characters!"));
        assertTrue(got("Cora", "Cannot reuse old password!"));
        assertTrue(got("Cora", "New password is too common!"));
        assertTrue(got("Cora", "Password cannot be your username!"));

        run("Cora /changepassword coraPass1 newPass22");
        assertTrue(got("Cora", "Password changed successfully!"));
        // The old password no longer works and the new one does.
        run("Cora /logout", "Cora /login coraPass1", "Cora /login newPass22");
        assertTrue(got("Cora", "Incorrect password (2 attempts left)"));
        assertTrue(loggedIn("Cora"));
    }

    @Test
    void resetPasswordShowsATokenThatSetsANewPassword() {
        register("Rex", "rexPass11");
        run("Rex /resetpassword");
        // The token is eight capital letters or digits. The received lines are joined so that one
        // search covers them all.
        Matcher m = Pattern.compile("Your reset token: ([A-Z0-9]{8})").matcher(String.join("\n", received("Rex")));
        assertTrue(m.find());
        String token = m.group(1);
        // A token alone gives the usage line, abc fails the format check, and a well-formed token
        // other than the issued one is rejected. AAAAAAAA is swapped for BBBBBBBB only when it
        // happens to be the real token.
        run("Rex /resetpassword " + token, "Rex /resetpassword abc newPass33",
                "Rex /resetpassword " + (token.equals("AAAAAAAA") ? "BBBBBBBB" : "AAAAAAAA") + " newPass33");
        assertTrue(got("Rex", "Usage: /resetpassword <token> <newpassword> - to reset"));
        assertTrue(got("Rex", "Invalid token format!"));
        assertTrue(got("Rex", "Invalid or expired token!"));

        run("Rex /resetpassword " + token + " newPass33");
        assertTrue(got("Rex", "Password reset successfully!"));
        server.clearReceived();
        // A used token is rejected, so each token works only once.
        run("Rex /resetpassword " + token + " again4444");
        assertTrue(got("Rex", "Invalid or expired token!"));
        run("Rex /logout", "Rex /login newPass33");
        assertTrue(loggedIn("Rex"));
    }

    @Test
    void authCommandRegistersLogsInAndOutAndShowsStatus() {
        // /auth alone and /auth status need no login. register with only one password gives the
        // usage line, and dance is an unknown action.
        run("join Aria", "Aria /auth", "Aria /auth status", "Aria /auth register ariaPass1", "Aria /auth dance");
        assertTrue(got("Aria", "ATLAS AUTH COMMANDS"));
        assertTrue(got("Aria", "/auth status - Check login status"));
        assertTrue(got("Aria", "Status: Not Logged In"));
        assertTrue(got("Aria", "Usage: /auth register <password> <confirm>"));
        assertTrue(got("Aria", "Unknown action! Use: login, register, logout, status"));

        run("Aria /auth register ariaPass1 ariaPass1");
        assertTrue(loggedIn("Aria"));
        run("Aria /auth logout");
        assertFalse(loggedIn("Aria"));
        run("Aria /auth login", "Aria /auth login ariaPass1", "Aria /auth status");
        assertTrue(got("Aria", "Usage: /auth login <password>"));
        assertTrue(loggedIn("Aria"));
        assertTrue(got("Aria", "Status: Logged In"));
    }

    @Test
    void pinIsSetWhenLoggedInAndLogsInUntilThreeWrongTries() {
        register("Pia", "piaPass11");
        // Before any PIN exists, /pin explains how to set one. /registerpin then fails on a
        // missing PIN, on 12ab (not 4-6 digits) and on a wrong password, before the last call sets
        // 4321.
        run("Pia /pin 1234", "Pia /registerpin piaPass11", "Pia /registerpin piaPass11 12ab",
                "Pia /registerpin wrongPw1 4321", "Pia /registerpin piaPass11 4321");
        assertTrue(got("Pia", "You don't have a PIN set! Use /registerpin <password> <pin>"));
        assertTrue(got("Pia", "Usage: /registerpin <your_password> <new_pin>"));
        assertTrue(got("Pia", "PIN must be 4-6 digits!"));
        assertTrue(got("Pia", "✖ Incorrect password!"));
        assertTrue(got("Pia", "PIN set successfully!"));
        assertNotNull(plugin.getDatabaseManager().getPINHash(server.player("Pia").getUniqueId()));

        // After logout, /registerpin is refused with LOCKED, so 5555 never replaces the PIN and
        // /pin 4321 still logs in.
        run("Pia /logout", "Pia /registerpin piaPass11 5555", "Pia /pin 4321");
        assertTrue(got("Pia", LOCKED));
        assertTrue(got("Pia", "Login with PIN successful!"));
        assertTrue(loggedIn("Pia"));

        // Three wrong PINs use up every attempt, and the lock then refuses the right PIN.
        run("Pia /logout", "Pia /pin 1111", "Pia /pin 2222", "Pia /pin 3333");
        assertTrue(got("Pia", "Incorrect PIN (0 attempts left)"));
        run("Pia /pin 4321");
        assertTrue(got("Pia", "Account locked! Too many failed attempts."));
        assertFalse(loggedIn("Pia"));
    }

    @Test
    void quitEndsTheSession() {
        register("Quinn", "quinnPass1");
        run("quit Quinn");
        // Clearing after the quit limits the checks to what the rejoin produces.
        server.clearReceived();
        // Rejoining starts logged out, with the login prompt rather than the register one, since
        // the account exists.
        run("join Quinn", "move Quinn");
        assertFalse(loggedIn("Quinn"));
        assertTrue(got("Quinn", "title: ATLAS AUTH | ⚠ Please login with: /login <password>"));
        assertTrue(got("Quinn", "actionbar: ⚠ You must login to play!"));
        assertTrue(got("Quinn", "move refused"));
        run("Quinn /login quinnPass1");
        assertTrue(loggedIn("Quinn"));
    }
}
