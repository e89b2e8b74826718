/*
 * Loads chat message templates from YAML files in the plugin's lang folder and returns them with
 * '&' color codes translated. Construction calls loadLanguage, which takes the language code from
 * the main config and writes a default file for that code if none exists. It then loads that file
 * as the fallback configuration and loads every .yml file in the folder into a map keyed by file
 * name. Lookups try the requested language, then the current one, then return the key itself. The
 * placeholder overload substitutes values after that lookup.
 */
package com.qualevel.auth.utils;

import com.qualevel.auth.AtlasAuthPro;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Language manager for multi-language support
 */
public class LangManager {
    
    private final AtlasAuthPro plugin;
    /**
     * Configuration for the current language. It is the fallback for every lookup and the default
     * when a requested code has no map entry.
     */
    private FileConfiguration langConfig;
    private File langFile;
    private String currentLang;
    /**
     * Cache of parsed language files keyed by file name without the .yml extension. It is filled
     * by loadAllLanguages and never cleared.
     */
    private final Map<String, FileConfiguration> loadedLanguages;
    
    public LangManager(AtlasAuthPro plugin) {
        this.plugin = plugin;
        this.loadedLanguages = new HashMap<>();
        // Loading happens in the constructor, so the map and langConfig are populated before any
        // getMessage call can run.
        loadLanguage();
    }
    
    /**
     * Load language configuration
     */
    public void loadLanguage() {
        // The configured code is used directly as a file name, so the value "en_US" resolves to
        // lang/en_US.yml in the data folder.
        currentLang = plugin.getConfig().getString("language", "en_US");
        
        // Save the default language file if it is missing
        langFile = new File(plugin.getDataFolder(), "lang/" + currentLang + ".yml");
        // A default file is written only when the file is missing. Any file that already exists,
        // including one edited by an admin, is left untouched.
        if (!langFile.exists()) {
            saveDefaultLanguage(currentLang);
        }
        
        // langConfig is assigned before loadAllLanguages runs, so the fallback is in place even if
        // the directory listing returns nothing.
        langConfig = YamlConfiguration.loadConfiguration(langFile);
        
        // Load all available languages
        loadAllLanguages();
    }
    
    /**
     * Save default language file
     */
    private void saveDefaultLanguage(String langCode) {
        // The folder is created here because the file created below needs a parent directory to
        // exist.
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (!langDir.exists()) {
            langDir.mkdirs();
        }
        
        File defaultFile = new File(langDir, langCode + ".yml");
        if (!defaultFile.exists()) {
            try {
                defaultFile.createNewFile();
                // The same English message set is written whatever langCode is. For example,
                // language "de_DE" gets a de_DE.yml file containing these English texts. Braced
                // tokens such as {player} are stored literally, and the placeholder overload of
                // getMessage passes the text to Utils.replacePlaceholders.
                YamlConfiguration defaultConfig = new YamlConfiguration();
                
                // Set default messages
                defaultConfig.set("prefix", "&8[&3AtlasAuth&8] &7");
                defaultConfig.set("not-logged-in", "&cPlease login or register first!");
                defaultConfig.set("wrong-password", "&cWrong password!");
                defaultConfig.set("not-registered", "&cYou are not registered! Use /register");
                defaultConfig.set("already-registered", "&cYou are already registered!");
                defaultConfig.set("passwords-not-match", "&cPasswords do not match!");
                defaultConfig.set("password-too-short", "&cPassword is too short! Min: {min}, Max: {max}");
                defaultConfig.set("password-weak", "&cPassword is too weak! Use a mix of letters, numbers, and special characters.");
                defaultConfig.set("account-locked", "&cAccount locked! Too many failed attempts.");
                defaultConfig.set("login-success", "&aLogin successful! Welcome back, {player}!");
                defaultConfig.set("register-success", "&aRegistration successful! Welcome, {player}!");
                defaultConfig.set("logout-success", "&7You have been logged out.");
                defaultConfig.set("password-changed", "&aPassword changed successfully!");
                defaultConfig.set("password-reset", "&aPassword has been reset by an admin. Use /resetpassword to create a new one.");
                defaultConfig.set("admin-no-permission", "&cYou need atlasauth.admin permission!");
                defaultConfig.set("admin-player-not-found", "&cPlayer not found!");
                defaultConfig.set("admin-password-reset", "&aPassword reset for {player}!");
                defaultConfig.set("admin-force-logout", "&aForce logged out {player}!");
                defaultConfig.set("admin-banned", "&aPlayer {player} has been banned from auth!");
                defaultConfig.set("admin-unbanned", "&aPlayer {player} has been unbanned!");
                defaultConfig.set("admin-confirm-action", "&c\u26a0 WARNING: This action requires confirmation. Click again to confirm.");
                defaultConfig.set("admin-action-cancelled", "&7Action cancelled.");
                defaultConfig.set("2fa-enabled", "&a2FA enabled! Your account is now more secure.");
                defaultConfig.set("2fa-disabled", "&72FA disabled for your account.");
                defaultConfig.set("2fa-code-sent", "&aVerification code sent to your email: {email}");
                defaultConfig.set("2fa-invalid-code", "&cInvalid verification code!");
                defaultConfig.set("2fa-required", "&cThis account requires 2FA verification!");
                defaultConfig.set("session-expired", "&cYour session has expired. Please login again.");
                defaultConfig.set("session-auto-logout", "&cYou have been logged out due to inactivity.");
                defaultConfig.set("trusted-device-added", "&aThis device has been trusted for auto-login.");
                defaultConfig.set("new-ip-detected", "&e\u26a0 New IP address detected! If this wasn't you, change your password.");
                defaultConfig.set("suspicious-login", "&c\u26a0 Suspicious login detected from IP: {ip}");
                defaultConfig.set("help-login", "&e/login <password> &7- Login to your account");
                defaultConfig.set("help-register", "&e/register <password> <confirm> &7- Register a new account");
                defaultConfig.set("help-logout", "&e/logout &7- Logout from your account");
                defaultConfig.set("help-changepassword", "&e/changepassword <old> <new> &7- Change your password");
                defaultConfig.set("help-resetpassword", "&e/resetpassword &7- Reset your password");
                
                defaultConfig.save(defaultFile);
            } catch (IOException e) {
                // If the write fails, the error is only logged, and loadLanguage still goes on to
                // load the same path.
                plugin.getPluginLogger().severe("Failed to create default language file: " + e.getMessage());
            }
        }
    }
    
    /**
     * Load all available languages
     */
    private void loadAllLanguages() {
        File langDir = new File(plugin.getDataFolder(), "lang");
        if (langDir.exists() && langDir.isDirectory()) {
            // Only names ending in .yml are listed. listFiles can return null on an I/O error,
            // which the check below handles.
            File[] files = langDir.listFiles((dir, name) -> name.endsWith(".yml"));
            if (files != null) {
                for (File file : files) {
                    // replace removes every ".yml" occurrence in the name, not only the suffix.
                    // For example, "en_US.yml" becomes the key "en_US".
                    String langCode = file.getName().replace(".yml", "");
                    // put overwrites an existing entry on reload, but nothing is removed. A
                    // language whose file was deleted keeps its old entry until restart.
                    loadedLanguages.put(langCode, YamlConfiguration.loadConfiguration(file));
                }
            }
        }
    }
    
    /**
     * Get a message from the current language file
     */
    public String getMessage(String key) {
        // The current language's file is also stored in the map, so this normally resolves through
        // that map entry rather than through the getOrDefault fallback.
        return getMessage(key, currentLang);
    }
    
    /**
     * Get a message from a specific language file
     */
    public String getMessage(String key, String langCode) {
        // An unknown langCode silently falls back to the current language's configuration.
        FileConfiguration lang = loadedLanguages.getOrDefault(langCode, langConfig);
        String message = lang.getString(key);
        
        if (message == null) {
            // Fall back to the current language, then to the key itself
            message = langConfig.getString(key);
            // When both files lack the key, the key itself is returned. For example, a missing
            // "foo" returns "foo", so callers always get a non-null string.
            if (message == null) {
                message = key;
            }
        }
        
        // Every lookup path ends here, so all three getMessage variants return color-translated
        // text.
        return ChatColor.translateAlternateColorCodes('&', message);
    }
    
    /**
     * Get a message with placeholders replaced
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        // Placeholders are substituted after color translation, so '&' codes inside substituted
        // values stay as literal text.
        String message = getMessage(key);
        return Utils.replacePlaceholders(message, placeholders);
    }
    
    /**
     * Get colored message
     */
    public String getColoredMessage(String key) {
        // getMessage already translates '&' codes, so this second pass runs on text that has
        // already been converted.
        return ChatColor.translateAlternateColorCodes('&', getMessage(key));
    }
    
    /**
     * Get all available languages
     */
    public Set<String> getAvailableLanguages() {
        // This returns the map's live key-set view, so later reloads that add files show through
        // to callers holding it.
        return loadedLanguages.keySet();
    }
    
    /**
     * Reload language files
     */
    public void reloadLang() {
        loadLanguage();
    }
    
    /**
     * Get current language
     */
    public String getCurrentLang() {
        return currentLang;
    }
}
