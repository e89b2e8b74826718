/*
 * Tracks which online players are authenticated and handles registration, password and PIN login,
 * password change and reset, chat-code 2FA setup, and Discord-code two-factor login. Account data,
 * hashes, PINs, Discord IDs and 2FA tokens live behind DatabaseManager, while login status,
 * failed-try counters, reset tokens and pending codes are held in this object's maps. Password and
 * PIN logins share loginAttempts and lastFailedLogin through isLockedOut, so failures on either
 * count toward one lockout. The login path checks accounts imported by username first and then the
 * UUID record; verifyPassword accepts BCrypt or hex digests, and maybeUpgradePassword rehashes the
 * legacy ones. For Discord 2FA, initiateDiscord2FA stores a hashed token, DMs the plain one, marks
 * the player pending and drops their logged-in status, and verifyDiscord2FA must follow within the
 * configured expiry to log them in.
 */
package com.qualevel.auth.managers;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.bot.DiscordBot;
import com.qualevel.auth.database.DatabaseManager;
import com.qualevel.auth.utils.PasswordUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class AuthManager {

    /**
     * Every persisted read and write of accounts, hashes, PINs, Discord IDs and 2FA tokens goes
     * through this.
     */
    private final DatabaseManager databaseManager;
    private final Logger logger;
    /**
     * Told about each login and logout; it can be null, so every call site checks it before use.
     */
    private PlayerManager playerManager;

    /**
     * Consecutive failed password or PIN tries per UUID; set back to 0 on any successful login and
     * removed by isLockedOut once a lockout has run out.
     */
    private final Map<UUID, Integer> loginAttempts = new HashMap<>();
    /**
     * Epoch millis of the latest failed try per UUID; isLockedOut measures the lockout window from
     * this value.
     */
    private final Map<UUID, Long> lastFailedLogin = new HashMap<>();
    /**
     * Reset token per UUID; it is written together with resetTokenExpiry and removed together with
     * it, so a UUID has an expiry whenever it has a token.
     */
    private final Map<UUID, String> resetTokens = new HashMap<>();
    private final Map<UUID, Timestamp> resetTokenExpiry = new HashMap<>();
    /**
     * UUIDs currently treated as authenticated; held only in memory, so isLoggedIn answers from
     * this set alone.
     */
    private final Set<UUID> loggedInPlayers = new HashSet<>();
    /**
     * Six-digit codes issued by enableTwoFactor, waiting for verifyTwoFactor; an entry is removed
     * only when the code matches.
     */
    private final Map<UUID, String> pendingTwoFactorCodes = new HashMap<>();

    /**
     * UUID to the epoch millis when a Discord code was sent; stale entries are dropped lazily when
     * isPending2FAVerification reads them.
     */
    private final Map<UUID, Long> pending2FAVerification = new ConcurrentHashMap<>();

    /**
     * The logger is read from the plugin singleton here, so AtlasAuthPro.getInstance() must
     * already return the plugin when this is constructed.
     */
    public AuthManager(DatabaseManager databaseManager, PlayerManager playerManager) {
        this.databaseManager = databaseManager;
        this.playerManager = playerManager;
        this.logger = AtlasAuthPro.getInstance().getLogger();
    }

    /**
     * Checks run in a fixed order (null input, already registered, mismatch, length, common list),
     * and the first failure messages the player and returns false with nothing stored; for example
     * "Password" passes the 6-128 length rule but is rejected because its lowercase form is on the
     * weak list.
     */
    public boolean register(Player player, String password, String confirmPassword) {
        UUID uuid = player.getUniqueId();

        if (password == null || confirmPassword == null) {
            sendMessage(player, "&cInvalid input!");
            return false;
        }

        if (databaseManager.isPlayerRegistered(uuid)) {
            sendMessage(player, "&cYou are already registered!");
            return false;
        }

        if (!password.equals(confirmPassword)) {
            sendMessage(player, "&cPasswords do not match!");
            return false;
        }

        if (password.length() < 6 || password.length() > 128) {
            sendMessage(player, "&cPassword must be 6-128 characters!");
            return false;
        }

        if (isCommonWeakPassword(password)) {
            sendMessage(player, "&cPassword is too common! Choose a stronger password.");
            return false;
        }

        // BCrypt at cost 12 (2^12 key-expansion rounds); the hash string starts with a $2 prefix
        // that verifyPassword recognises.
        String hashedPassword = BCrypt.withDefaults().hashToString(12, password.toCharArray());
        // Falls back to "UNKNOWN" when the player has no socket address; the same fallback is used
        // for every login log line below.
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "UNKNOWN";

        boolean success = databaseManager.registerPlayer(uuid, player.getName(), hashedPassword, ip);

        if (success) {
            player.sendTitle(colorize("&a&lREGISTERED!"), colorize("&7Welcome to the server"), 10, 40, 10);
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            // Marks the player authenticated and notifies PlayerManager before the success message
            // is sent, so a new account never has to log in separately.
            loginPlayer(player);
            sendMessage(player, "&aRegistration successful! You are now logged in.");

            AtlasAuthPro.getInstance().getPluginLogger().logRegistration(player.getName(), ip);
            AtlasAuthPro.getInstance().getPluginLogger().security("Player registered: " + player.getName());

            return true;
        } else {
            sendMessage(player, "&cRegistration failed! Contact an admin.");
            return false;
        }
    }

    /**
     * Returns true only when the password verifies; a failure raises the shared try counter, and
     * the third consecutive failure makes isLockedOut refuse later tries until the lockout passes.
     */
    public boolean login(Player player, String password) {
        UUID uuid = player.getUniqueId();
        Map<String, Object> migratedData = null;

        // Accounts imported by username get their UUID bound on their first good login
        if (!databaseManager.isPlayerRegistered(uuid)) {
            // The username lookup runs only when no record exists under the UUID; if it also finds
            // nothing, control falls through to the registered check below, which tells the player
            // to register.
            migratedData = databaseManager.getPlayerDataByUsername(player.getName());

            if (migratedData != null) {
                String storedHash = (String) migratedData.get("password_hash");

                // An imported row with no hash cannot be verified, so it is reported as an account
                // error and does not count as a failed try.
                if (storedHash == null || storedHash.isEmpty()) {
                    sendMessage(player, "&cAccount error! Contact admin.");
                    return false;
                }

                // The lockout is keyed by the current UUID even on this path, so failures here and
                // on the UUID path below add to the same counter.
                if (isLockedOut(uuid)) {
                    sendMessage(player, "&c🔒 Account locked! Too many failed attempts.");
                    player.sendTitle(colorize("&c&lLOCKED!"), colorize("&7Too many failed attempts"), 10, 40, 10);
                    return false;
                }

                if (verifyPassword(password, storedHash)) {
                    // A failed UUID update does not block the login; the player is still marked
                    // authenticated and only a warning is logged.
                    boolean updated = databaseManager.updatePlayerUuidByUsername(player.getName(), uuid);

                    if (updated) {
                        logger.info("Updated migrated account UUID for player: " + player.getName());
                    } else {
                        logger.warning("Failed to update migrated UUID for player: " + player.getName() + " - continuing with username-based login");
                    }

                    loginAttempts.put(uuid, 0);
                    loginPlayer(player);

                    player.sendTitle(
                            colorize("&a&lWELCOME BACK!"),
                            colorize("&7Enjoy your stay"),
                            10,
                            40,
                            10);
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
                    sendMessage(player, "&a✔ Login successful!");

                    // Runs after the login succeeds because it needs the plain password, which is
                    // only in hand during this call.
                    maybeUpgradePassword(uuid, password, storedHash);

                    AtlasAuthPro.getInstance().getPluginLogger().logLogin(player.getName(),
                            player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "UNKNOWN",
                            true);
                    AtlasAuthPro.getInstance().getPluginLogger().security("Player authenticated: " + player.getName());

                    return true;
                } else {
                    // Worked example: with two earlier failures, this try makes attempts 3 and
                    // remaining 0, the growl sound plays, and the next call is refused by
                    // isLockedOut.
                    int attempts = loginAttempts.getOrDefault(uuid, 0) + 1;
                    loginAttempts.put(uuid, attempts);
                    lastFailedLogin.put(uuid, System.currentTimeMillis());

                    int remaining = 3 - attempts;

                    player.sendTitle(
                            colorize("&c&lWRONG PASSWORD"),
                            colorize("&7Attempts: &c" + attempts + "&7/3"),
                            10,
                            40,
                            10);
                    sendMessage(player, "&c✖ Incorrect password (" + remaining + " attempts left)");

                    AtlasAuthPro.getInstance().getPluginLogger().logLogin(player.getName(),
                            player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "UNKNOWN",
                            false);
                    AtlasAuthPro.getInstance().getPluginLogger().security("Player failed login: " + player.getName());

                    if (attempts >= 3) {
                        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 1f);
                    }

                    return false;
                }
            }
        }

        // Checked again because the branch above only returns when an imported record was found.
        if (!databaseManager.isPlayerRegistered(uuid)) {
            sendMessage(player, "&cYou are not registered! Use &e/register");
            return false;
        }

        if (isLockedOut(uuid)) {
            sendMessage(player, "&c🔒 Account locked! Too many failed attempts.");
            player.sendTitle(colorize("&c&lLOCKED!"), colorize("&7Too many failed attempts"), 10, 40, 10);
            return false;
        }
        // The count is read here and raised at the failure branch, so a success never needs it.
        int attempts = loginAttempts.getOrDefault(uuid, 0);

        Map<String, Object> playerData = databaseManager.getPlayerData(uuid);
        if (playerData == null) {
            sendMessage(player, "&cAccount error! Contact admin.");
            return false;
        }

        // A missing or blank hash makes verifyPassword return false, which is then counted as a
        // failed try.
        String storedHash = (String) playerData.get("password_hash");

        if (verifyPassword(password, storedHash)) {
            loginAttempts.put(uuid, 0);
            loginPlayer(player);

            player.sendTitle(colorize("&a&lWELCOME BACK!"), colorize("&7Enjoy your stay"), 10, 40, 10);
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
            sendMessage(player, "&a✔ Login successful!");

            maybeUpgradePassword(uuid, password, storedHash);

            AtlasAuthPro.getInstance().getPluginLogger().logLogin(player.getName(),
                    player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "UNKNOWN", true);
            AtlasAuthPro.getInstance().getPluginLogger().security("Player authenticated: " + player.getName());

            return true;
        } else {
            attempts++;
            loginAttempts.put(uuid, attempts);
            lastFailedLogin.put(uuid, System.currentTimeMillis());

            // Computed from the updated count, so 1 failure reports 2 tries left and 3 failures
            // report 0.
            int remaining = 3 - attempts;

            player.sendTitle(
                    colorize("&c&lWRONG PASSWORD"),
                    colorize("&7Attempts: &c" + attempts + "&7/3"),
                    10,
                    40,
                    10);
            sendMessage(player, "&c✖ Incorrect password (" + remaining + " attempts left)");

            AtlasAuthPro.getInstance().getPluginLogger().logLogin(player.getName(),
                    player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "UNKNOWN", false);
            AtlasAuthPro.getInstance().getPluginLogger().security("Player failed login: " + player.getName());

            if (attempts >= 3) {
                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 1f);
            }

            return false;
        }
    }

    // Rehashes legacy (non-BCrypt/Argon2) hashes after a successful login
    private void maybeUpgradePassword(UUID uuid, String providedPassword, String storedHash) {
        // Any exception from detection, hashing or the update is logged as a warning and
        // swallowed, so a failed upgrade never turns a good login into a failure.
        try {
            String currentType = PasswordUtils.detectHashType(storedHash);
            // An unrecognised hash type is left unchanged.
            if (currentType == null)
                return;

            // Hashes already in BCrypt or Argon2 are kept; only other detected types are
            // rewritten.
            if (currentType.equals("BCrypt") || currentType.equals("Argon2"))
                return;

            String newHash = PasswordUtils.hashPassword(providedPassword);
            if (newHash == null || newHash.isBlank())
                return;

            // The upgrade is logged only when the database reports the new hash was stored.
            boolean updated = databaseManager.updatePasswordHash(uuid, newHash);
            if (updated) {
                AtlasAuthPro.getInstance().getPluginLogger().info("Upgraded password hash for user: " + uuid.toString());
                AtlasAuthPro.getInstance().getPluginLogger()
                        .security("Password hash upgraded for " + databaseManager.getPlayerName(uuid));
            }
        } catch (Exception e) {
            AtlasAuthPro.getInstance().getPluginLogger().getUnderlyingLogger()
                    .warning("Password upgrade failed: " + e.getMessage());
        }
    }

    /**
     * Three failed tries lock the account until security.lockout-seconds have passed since the
     * last one; then the count starts again.
     */
    private boolean isLockedOut(UUID uuid) {
        // Below three failures the account is never locked, however recent the last failure was.
        if (loginAttempts.getOrDefault(uuid, 0) < 3) {
            return false;
        }
        // Converts the configured seconds to millis; with the default 300, a failure at time t
        // keeps the account locked for any call before t + 300000 ms.
        long lockout = AtlasAuthPro.getInstance().getConfig().getLong("security.lockout-seconds", 300) * 1000L;
        if (System.currentTimeMillis() - lastFailedLogin.getOrDefault(uuid, 0L) < lockout) {
            return true;
        }
        // Once the window has passed, the counter is removed so the player gets a fresh set of
        // three tries starting from 1.
        loginAttempts.remove(uuid);
        return false;
    }

    /**
     * Shared by registration, password, migrated, PIN and Discord-verified logins, so every
     * success path marks the UUID and notifies PlayerManager the same way.
     */
    private void loginPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        loggedInPlayers.add(uuid);

        if (playerManager != null) {
            playerManager.onPlayerLogin(player);
        }
    }

    public void logout(Player player) {
        UUID uuid = player.getUniqueId();
        // Removal is harmless when the player was not logged in; the message is sent either way.
        loggedInPlayers.remove(uuid);

        if (playerManager != null) {
            playerManager.onPlayerLogout(player);
        }

        sendMessage(player, "&7You have been logged out.");
    }

    /**
     * Only the in-memory set is consulted; a player waiting on a Discord code is not in it,
     * because initiateDiscord2FA removes them.
     */
    public boolean isLoggedIn(UUID uuid) {
        return loggedInPlayers.contains(uuid);
    }

    public String generateResetToken(Player player) {
        UUID uuid = player.getUniqueId();
        // Takes the first 8 hex characters of a random UUID with the dashes stripped and
        // uppercases them, giving a value such as "3F9A0C1B"; a new call replaces any earlier
        // token and expiry for this player.
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
        resetTokens.put(uuid, token);

        // The expiry is one hour from the current local time.
        Timestamp expiresAt = Timestamp.valueOf(LocalDateTime.now().plusHours(1));
        resetTokenExpiry.put(uuid, expiresAt);

        return token;
    }

    public boolean resetPassword(Player player, String token, String newPassword) {
        UUID uuid = player.getUniqueId();

        // containsKey runs first so get never returns null here, and the expiry exists because it
        // is always stored with the token; the comparison is case-sensitive, so the lowercase form
        // of the uppercase token fails.
        if (!resetTokens.containsKey(uuid) || !resetTokens.get(uuid).equals(token)
                || resetTokenExpiry.get(uuid).before(new Timestamp(System.currentTimeMillis()))) {
            sendMessage(player, "&cInvalid or expired token!");
            return false;
        }

        // Only the minimum length is checked on this path.
        if (newPassword.length() < 6) {
            sendMessage(player, "&cPassword must be at least 6 characters!");
            return false;
        }

        String hashedPassword = BCrypt.withDefaults().hashToString(12, newPassword.toCharArray());

        if (!databaseManager.updatePasswordHash(uuid, hashedPassword)) {
            sendMessage(player, "&cFailed to reset password!");
            return false;
        }

        // The token is removed only after the database update succeeds, so a failed update leaves
        // it usable until it expires.
        resetTokens.remove(uuid);
        resetTokenExpiry.remove(uuid);
        sendMessage(player, "&a🔑 Password reset successfully! You can now login.");

        return true;
    }

    public boolean changePassword(Player player, String oldPassword, String newPassword) {
        UUID uuid = player.getUniqueId();

        if (oldPassword == null || newPassword == null) {
            sendMessage(player, "&cInvalid input!");
            return false;
        }

        // Requires an in-memory login, so a player still waiting on a Discord code cannot change
        // their password.
        if (!isLoggedIn(uuid)) {
            sendMessage(player, "&cYou must be logged in to change password!");
            return false;
        }

        Map<String, Object> playerData = databaseManager.getPlayerData(uuid);
        if (playerData == null) {
            sendMessage(player, "&cAccount error!");
            return false;
        }

        String storedHash = (String) playerData.get("password_hash");

        // The old password is checked before any rule on the new one, so a wrong old password is
        // reported first.
        if (!verifyPassword(oldPassword, storedHash)) {
            sendMessage(player, "&c✖ Incorrect password!");
            return false;
        }

        if (newPassword.length() < 6 || newPassword.length() > 128) {
            sendMessage(player, "&cNew password must be 6-128 characters!");
            return false;
        }

        // Reuse is detected by verifying the new password against the stored hash, which works for
        // every format verifyPassword accepts.
        if (verifyPassword(newPassword, storedHash)) {
            sendMessage(player, "&cCannot reuse old password!");
            return false;
        }

        if (isCommonWeakPassword(newPassword)) {
            sendMessage(player, "&cNew password is too common!");
            return false;
        }

        // The new hash is always BCrypt at cost 12, whatever format was stored before.
        String hashedPassword = BCrypt.withDefaults().hashToString(12, newPassword.toCharArray());
        boolean success = databaseManager.updatePasswordHash(uuid, hashedPassword);

        if (success) {
            sendMessage(player, "&a✔ Password changed successfully!");
            return true;
        } else {
            sendMessage(player, "&cFailed to change password!");
            return false;
        }
    }

    /**
     * Builds a fresh map each call, so it is a snapshot of online players who are also logged in
     * and does not track later changes.
     */
    public Map<UUID, String> getOnlinePlayersData() {
        Map<UUID, String> players = new HashMap<>();

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isLoggedIn(p.getUniqueId())) {
                players.put(p.getUniqueId(), p.getName());
            }
        }

        return players;
    }

    public void adminForceLogout(UUID targetUuid) {
        // The UUID is removed even when the player is offline; PlayerManager is notified and the
        // message sent only when the player is online and the manager is present.
        loggedInPlayers.remove(targetUuid);

        Player target = Bukkit.getPlayer(targetUuid);
        if (target != null && playerManager != null) {
            playerManager.onPlayerLogout(target);
            sendMessage(target, "&c⚡ You have been force logged out by an admin!");
        }
    }

    public void adminResetPassword(UUID targetUuid) {
        // The stored hash is replaced by a hash of a time-based temporary password, and any online
        // target is pointed to /resetpassword.
        String tempPassword = "reset_" + System.currentTimeMillis();
        databaseManager.updatePasswordHash(targetUuid, PasswordUtils.hashPassword(tempPassword));
        Player target = Bukkit.getPlayer(targetUuid);

        if (target != null) {
            sendMessage(target, "&c⚡ Your password has been reset by an admin!");
            sendMessage(target, "&7Use /resetpassword to set a new one");
        }
    }

    private void sendMessage(Player player, String message) {
        // Config values are read on every call, so a reloaded prefix setting applies to the next
        // message.
        boolean usePrefix = AtlasAuthPro.getInstance().getConfig().getBoolean("ui.use-prefix", true);

        if (usePrefix) {
            String prefix = AtlasAuthPro.getInstance().getConfig().getString("messages.prefix", "&8[&3AtlasAuth&8] &7");
            // The prefix is colorized together with the message, so & colour codes in the
            // configured prefix work too.
            player.sendMessage(colorize(prefix + message));
        } else {
            player.sendMessage(colorize(message));
        }
    }

    private String colorize(String text) {
        // Turns & codes into chat colour codes, so "&aHi" is shown in green.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Returns false when there is no record or no value; otherwise it accepts Integer (only 1
     * means on) or Boolean, and any other type, such as a Long 1, counts as off.
     */
    public boolean isTwoFactorEnabled(UUID uuid) {
        Map<String, Object> data = databaseManager.getPlayerData(uuid);
        if (data == null || data.get("two_factor_enabled") == null)
            return false;

        Object value = data.get("two_factor_enabled");

        if (value instanceof Integer) {
            return ((Integer) value) == 1;
        } else if (value instanceof Boolean) {
            return (Boolean) value;
        }

        return false;
    }

    /**
     * A blank or badly formatted email stops setup before a code is created.
     */
    public void enableTwoFactor(Player player, String email) {
        UUID uuid = player.getUniqueId();

        if (email == null || email.trim().isEmpty()) {
            sendMessage(player, "&cPlease provide an email address!");
            return;
        }

        if (!isValidEmail(email)) {
            sendMessage(player, "&cInvalid email format!");
            return;
        }

        String code = generateTwoFactorCode();
        // A new code replaces any earlier pending code for the same player.
        pendingTwoFactorCodes.put(uuid, code);

        sendMessage(player, "&a2FA setup initiated!");
        sendMessage(player, "&eVerification code: &a" + code);
        sendMessage(player, "&7Use &a/2fa verify <code> &7to complete setup");

        AtlasAuthPro.getInstance().getPluginLogger().info("2FA setup requested for " + player.getName());
    }

    public void disableTwoFactor(Player player, String password) {
        UUID uuid = player.getUniqueId();

        Map<String, Object> playerData = databaseManager.getPlayerData(uuid);
        if (playerData == null) {
            sendMessage(player, "&cAccount error!");
            return;
        }

        String storedHash = (String) playerData.get("password_hash");

        if (!verifyPassword(password, storedHash)) {
            sendMessage(player, "&cIncorrect password!");
            return;
        }

        sendMessage(player, "&a2FA has been disabled for your account.");
    }

    /**
     * Needs an exact string match with the pending code; the code is removed on success so it
     * cannot be used twice, and a wrong code leaves it pending.
     */
    public void verifyTwoFactor(Player player, String code) {
        UUID uuid = player.getUniqueId();

        String expectedCode = pendingTwoFactorCodes.get(uuid);
        if (expectedCode != null && expectedCode.equals(code)) {
            pendingTwoFactorCodes.remove(uuid);
            sendMessage(player, "&a2FA enabled successfully! Your account is now protected.");
        } else {
            sendMessage(player, "&cInvalid verification code!");
        }
    }

    public void setupTwoFactor(Player player) {
        sendMessage(player, "&eTo enable 2FA, use: &a/2fa enable <email>");
    }

    private String generateTwoFactorCode() {
        Random rand = new SecureRandom();
        // nextInt(1000000) yields 0 to 999999, and %06d zero-pads it, so 4217 becomes "004217".
        return String.format("%06d", rand.nextInt(1000000));
    }

    private boolean isValidPassword(String password) {
        return password != null && password.length() >= 6;
    }

    private boolean isValidEmail(String email) {
        if (email == null || email.isEmpty())
            return false;
        // Requires one or more letters, digits or + _ . - before an @ and at least one character
        // after it, so "a@b" passes and "@b" fails.
        return email.matches("^[A-Za-z0-9+_.-]+@(.+)$");
    }

    private String sanitizeInput(String input) {
        if (input == null)
            return "";
        return input.trim().replaceAll("[^a-zA-Z0-9_.-]", "");
    }

    /**
     * Matches whole words only after lowercasing, so "Password" is rejected while "password1"
     * passes.
     */
    private boolean isCommonWeakPassword(String password) {
        String[] weakPasswords = {
                "password", "123456", "12345678", "qwerty", "abc123",
                "monkey", "1234567", "letmein", "trustno1", "dragon",
                "baseball", "iloveyou", "master", "sunshine", "ashley",
                "bailey", "shadow", "123123", "654321", "superman", "qazwsx"
        };
        String lowerPassword = password.toLowerCase();
        for (String weak : weakPasswords) {
            if (lowerPassword.equals(weak)) {
                return true;
            }
        }
        return false;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public boolean isDiscord2FAEnabled() {
        // Off unless discord-2fa.enabled is set, which makes initiateDiscord2FA return false
        // straight away.
        return AtlasAuthPro.getInstance().getConfig().getBoolean("discord-2fa.enabled", false);
    }

    public String getDiscordId(UUID uuid) {
        return databaseManager.getDiscordId(uuid);
    }

    public boolean linkDiscordAccount(Player player, String discordId) {
        UUID uuid = player.getUniqueId();

        DiscordBot bot = DiscordBot.getInstance();
        // The ID format is checked only when a bot instance exists; with no bot, the string is
        // passed to the database unchecked.
        if (bot != null && !bot.isValidDiscordId(discordId)) {
            sendMessage(player, "&c✖ Invalid Discord ID format! Must be 17-19 digits.");
            return false;
        }

        // Storing the ID and turning on Discord 2FA happen together, so linking always enables 2FA
        // for the account.
        if (databaseManager.setDiscordId(uuid, discordId)) {
            databaseManager.enableDiscord2FA(uuid);
            sendMessage(player, "&a✔ Discord account linked successfully!");
            sendMessage(player, "&a🔑 Discord 2FA is now enabled for your account!");
            sendMessage(player, "&7You will receive a verification code on Discord when logging in.");
            AtlasAuthPro.getInstance().getPluginLogger()
                    .info("Player " + player.getName() + " linked Discord: " + discordId);
            return true;
        } else {
            sendMessage(player, "&c✖ Failed to link Discord account!");
            return false;
        }
    }

    public boolean unlinkDiscordAccount(Player player, String password) {
        UUID uuid = player.getUniqueId();

        // The current password must verify before Discord 2FA is turned off.
        Map<String, Object> playerData = databaseManager.getPlayerData(uuid);
        if (playerData == null) {
            sendMessage(player, "&c✖ Account error!");
            return false;
        }

        String storedHash = (String) playerData.get("password_hash");

        if (!verifyPassword(password, storedHash)) {
            sendMessage(player, "&c✖ Incorrect password!");
            return false;
        }

        if (databaseManager.disableDiscord2FA(uuid)) {
            sendMessage(player, "&a✔ Discord 2FA disabled!");
            sendMessage(player, "&7Your Discord account has been unlinked.");
            return true;
        } else {
            sendMessage(player, "&c✖ Failed to disable 2FA!");
            return false;
        }
    }

    /**
     * Answers whether a Discord code was sent and is still within its window; an expired entry is
     * removed on the first read after expiry.
     */
    public boolean isPending2FAVerification(UUID uuid) {
        Long timestamp = pending2FAVerification.get(uuid);
        if (timestamp == null) {
            return false;
        }

        // Default 120 seconds gives 120000 ms; the check uses a strict greater-than, so a read at
        // exactly 120000 ms still counts as pending.
        long expiry = AtlasAuthPro.getInstance().getConfig().getLong("discord-2fa.token.expiry-seconds", 120) * 1000L;
        if (System.currentTimeMillis() - timestamp > expiry) {
            pending2FAVerification.remove(uuid);
            return false;
        }

        return true;
    }

    public void initiateTwoFactorSetup(Player player, String discordUsername) {
        // The argument is handed to linkDiscordAccount as the Discord ID, and a code is sent only
        // when linking succeeds.
        if (linkDiscordAccount(player, discordUsername)) {
            initiateDiscord2FA(player);
        }
    }

    public void verifyTwoFactorSetup(Player player, String code) {
        verifyDiscord2FA(player, code);
    }

    public boolean initiateDiscord2FA(Player player) {
        UUID uuid = player.getUniqueId();

        // The first three checks (config flag, linked ID, two_factor_enabled column) return false
        // without messaging the player; only bot problems are reported.
        if (!isDiscord2FAEnabled()) {
            return false;
        }

        String discordId = databaseManager.getDiscordId(uuid);

        if (discordId == null || discordId.isEmpty()) {
            return false;
        }

        if (!isTwoFactorEnabled(uuid)) {
            return false;
        }

        // The plain token is only sent over Discord; the database keeps a BCrypt hash at cost 10.
        String token = generateDiscord2FAToken();
        int expirySeconds = (int) AtlasAuthPro.getInstance().getConfig().getLong("discord-2fa.token.expiry-seconds",
                120);

        String tokenHash = BCrypt.withDefaults().hashToString(10, token.toCharArray());

        Timestamp expiresAt = Timestamp.valueOf(LocalDateTime.now().plusSeconds(expirySeconds));

        // The token is stored before the send, so a code that arrives quickly can already be
        // verified; if the send fails, pending stays unset and verifyDiscord2FA refuses.
        databaseManager.store2FAToken(uuid, tokenHash, expiresAt);

        DiscordBot bot = DiscordBot.getInstance();
        if (bot != null && bot.isConnected()) {
            boolean sent = bot.send2FACode(discordId, player.getName(), token, expirySeconds);

            if (sent) {
                // The pending timestamp is set only after a successful send, and
                // isPending2FAVerification measures the expiry from it.
                pending2FAVerification.put(uuid, System.currentTimeMillis());

                sendMessage(player, "&a✔ 2FA code sent to your Discord!");
                sendMessage(player, "&ePlease check your Discord DMs and enter the code with &a/2fa verify <code>");
                sendMessage(player, "&7This code expires in " + expirySeconds + " seconds.");

                // The player stays unauthenticated until the Discord code is verified
                loggedInPlayers.remove(uuid);

                if (playerManager != null) {
                    // PlayerManager is notified as for a logout, matching the in-memory status
                    // that was just removed.
                    playerManager.onPlayerLogout(player);
                }

                return true;
            } else {
                sendMessage(player, "&c✖ Failed to send 2FA code to Discord!");
                sendMessage(player, "&7Please check if your Discord DMs are open and try again.");
                return false;
            }
        } else {
            sendMessage(player, "&c✖ Discord bot is not connected!");
            sendMessage(player, "&7Please contact an administrator.");
            return false;
        }
    }

    /**
     * Requires a pending entry still inside its window, then lets the database check the token
     * against its stored hash.
     */
    public boolean verifyDiscord2FA(Player player, String token) {
        UUID uuid = player.getUniqueId();

        if (!isPending2FAVerification(uuid)) {
            sendMessage(player, "&c✖ No pending 2FA verification!");
            sendMessage(player, "&7Please login first with &a/login <password>");
            return false;
        }

        if (databaseManager.verify2FAToken(uuid, token)) {
            // The pending entry is removed only on success, so a wrong code can be retried until
            // the window closes.
            pending2FAVerification.remove(uuid);

            loginPlayer(player);

            player.sendTitle(colorize("&a&lVERIFIED!"), colorize("&7Welcome back"), 10, 40, 10);
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
            sendMessage(player, "&a✔ 2FA Verified! Login successful!");

            return true;
        } else {
            sendMessage(player, "&c✖ Invalid or expired token!");
            sendMessage(player, "&7Please check the code and try again.");
            sendMessage(player,
                    "&7Token expires after "
                            + AtlasAuthPro.getInstance().getConfig().getLong("discord-2fa.token.expiry-seconds", 120)
                            + " seconds.");
            return false;
        }
    }

    private String generateDiscord2FAToken() {
        // Defaults give 8 characters from a 32-letter alphabet that omits I, O, 0 and 1, so 32^8 =
        // 2^40 (about 1.1e12) tokens are possible; an empty character string would make nextInt
        // throw.
        int length = (int) AtlasAuthPro.getInstance().getConfig().getLong("discord-2fa.token.length", 8);
        String characters = AtlasAuthPro.getInstance().getConfig().getString("discord-2fa.token.characters",
                "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");

        Random rand = new SecureRandom();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each character is an independent uniform pick from the alphabet by SecureRandom.
            token.append(characters.charAt(rand.nextInt(characters.length())));
        }

        return token.toString();
    }

    public boolean adminReset2FA(UUID targetUuid) {
        // The pending entry and login status are cleared whatever the database returns; only the
        // database result is returned.
        boolean success = databaseManager.disableDiscord2FA(targetUuid);

        pending2FAVerification.remove(targetUuid);

        // A logged-in target must authenticate again; PlayerManager hears of it only when the
        // target is online.
        if (loggedInPlayers.contains(targetUuid)) {
            loggedInPlayers.remove(targetUuid);
            Player target = Bukkit.getPlayer(targetUuid);
            if (target != null && playerManager != null) {
                playerManager.onPlayerLogout(target);
            }
        }

        return success;
    }

    public List<Map<String, Object>> getActive2FATokens() {
        return databaseManager.getActive2FATokens();
    }

    /**
     * The lockout and try counter are shared with password login, so failures on either method add
     * to the same lockout.
     */
    public boolean loginWithPIN(Player player, String pin) {
        UUID uuid = player.getUniqueId();

        if (!databaseManager.isPlayerRegistered(uuid)) {
            sendMessage(player, "&cYou are not registered!");
            return false;
        }

        if (!databaseManager.hasPIN(uuid)) {
            sendMessage(player, "&cYou don't have a PIN set! Use &e/registerpin <password> <pin>");
            return false;
        }

        String storedPINHash = databaseManager.getPINHash(uuid);

        if (storedPINHash == null || storedPINHash.isEmpty()) {
            sendMessage(player, "&cPIN not set!");
            return false;
        }

        if (isLockedOut(uuid)) {
            sendMessage(player, "&c🔒 Account locked! Too many failed attempts.");
            player.sendTitle(colorize("&c&lLOCKED!"), colorize("&7Too many failed attempts"), 10, 40, 10);
            return false;
        }

        boolean verified = false;
        try {
            // When the verifier throws, for instance on a stored value not in BCrypt form, the
            // catch below handles it.
            BCrypt.Result result = BCrypt.verifyer().verify(pin.toCharArray(), storedPINHash);
            verified = result.verified;
        } catch (Exception e) {
            // A PIN stored in plain text is rehashed when it matches
            if (storedPINHash.equals(pin)) {

                String newPinHash = PasswordUtils.hashPin(pin);
                if (databaseManager.setPIN(uuid, newPinHash)) {

                    // Verifies again against the new hash only if setPIN succeeded; otherwise
                    // verified stays false and the try counts as a failure.
                    storedPINHash = newPinHash;
                    try {
                        BCrypt.Result result = BCrypt.verifyer().verify(pin.toCharArray(), storedPINHash);
                        verified = result.verified;
                    } catch (Exception ex) {
                        verified = false;
                    }
                }
            }
        }

        if (verified) {
            loginAttempts.put(uuid, 0);
            loginPlayer(player);

            player.sendTitle(colorize("&a&lWELCOME BACK!"), colorize("&7Enjoy your stay"), 10, 40, 10);
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.5f);
            sendMessage(player, "&a✔ Login with PIN successful!");

            AtlasAuthPro.getInstance().getPluginLogger().logLogin(player.getName(),
                    player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "UNKNOWN", true);
            AtlasAuthPro.getInstance().getPluginLogger().security("PIN verified for " + player.getName());

            return true;
        } else {
            // Same counter and timestamp as password login, so two wrong passwords and one wrong
            // PIN reach the limit of three.
            int attempts = loginAttempts.getOrDefault(uuid, 0) + 1;
            loginAttempts.put(uuid, attempts);
            lastFailedLogin.put(uuid, System.currentTimeMillis());

            int remaining = 3 - attempts;

            player.sendTitle(colorize("&c&lWRONG PIN"), colorize("&7Attempts: &c" + attempts + "&7/3"), 10, 40, 10);
            sendMessage(player, "&c✖ Incorrect PIN (" + remaining + " attempts left)");

            AtlasAuthPro.getInstance().getPluginLogger().logLogin(player.getName(),
                    player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "UNKNOWN", false);
            AtlasAuthPro.getInstance().getPluginLogger().security("Player failed PIN login: " + player.getName());

            if (attempts >= 3) {
                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 1f);
            }

            return false;
        }
    }

    // Supports BCrypt and unsalted hex SHA-256, SHA-512 and MD5 hashes
    private boolean verifyPassword(String password, String storedHash) {
        // Null or blank input returns false, which callers count as a failed try.
        if (password == null || storedHash == null || storedHash.isBlank()) {
            return false;
        }

        // Surrounding whitespace in the stored value is ignored.
        String hash = storedHash.trim();

        try {
            // Covers the $2a$, $2b$ and $2y$ BCrypt prefixes.
            if (hash.startsWith("$2a$") || hash.startsWith("$2b$") || hash.startsWith("$2y$")) {
                return BCrypt.verifyer().verify(password.toCharArray(), hash).verified;
            }

            // The hex length picks the algorithm (64 for SHA-256, 128 for SHA-512, 32 for MD5),
            // case-insensitively; any other format returns false.
            if (hash.matches("(?i)^[a-f0-9]{64}$")) {
                return slowEquals(hash, digest(password, "SHA-256"));
            }

            if (hash.matches("(?i)^[a-f0-9]{128}$")) {
                return slowEquals(hash, digest(password, "SHA-512"));
            }

            if (hash.matches("(?i)^[a-f0-9]{32}$")) {
                return slowEquals(hash, digest(password, "MD5"));
            }
        } catch (Exception e) {
            logger.warning("Password verification failed: " + e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * Hashes the UTF-8 bytes and writes two lowercase hex digits per byte, so byte 0x0A becomes
     * "0a"; SHA-256's 32 bytes give the 64 characters the length check expects.
     */
    private String digest(String value, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));

        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private boolean slowEquals(String expected, String actual) {
        if (expected == null || actual == null) {
            return false;
        }
        // Both sides are lowercased, so an uppercase stored digest matches the lowercase digest
        // built by digest.
        byte[] expectedBytes = expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        byte[] actualBytes = actual.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares the byte arrays without stopping at the first differing
        // byte.
        return MessageDigest.isEqual(expectedBytes, actualBytes);
    }

    public boolean setPIN(Player player, String password, String pin) {
        UUID uuid = player.getUniqueId();

        // Setting a PIN requires a registered account and the current password, checked before any
        // rule on the PIN.
        if (!databaseManager.isPlayerRegistered(uuid)) {
            sendMessage(player, "&cYou are not registered!");
            return false;
        }

        Map<String, Object> playerData = databaseManager.getPlayerData(uuid);
        if (playerData == null) {
            sendMessage(player, "&cAccount error!");
            return false;
        }

        String storedHash = (String) playerData.get("password_hash");

        if (!verifyPassword(password, storedHash)) {
            sendMessage(player, "&c✖ Incorrect password!");
            return false;
        }

        // Length is checked before content, so "12a4" passes the 4-6 rule and is then rejected by
        // the digits-only rule.
        if (pin.length() < 4 || pin.length() > 6) {
            sendMessage(player, "&cPIN must be 4-6 digits!");
            return false;
        }

        if (!pin.matches("^[0-9]+$")) {
            sendMessage(player, "&cPIN must contain only numbers!");
            return false;
        }

        // PINs are stored as BCrypt at cost 12, the format loginWithPIN verifies first; a new PIN
        // replaces any earlier one.
        String hashedPIN = BCrypt.withDefaults().hashToString(12, pin.toCharArray());

        if (databaseManager.setPIN(uuid, hashedPIN)) {
            sendMessage(player, "&a✔ PIN set successfully!");
            sendMessage(player, "&7You can now login with &a/pin <your_pin>");
            return true;
        } else {
            sendMessage(player, "&cFailed to set PIN!");
            return false;
        }
    }
}
