/*
 * Boots and tears down a Bukkit authentication plugin. onLoad publishes the static instance,
 * creates the data folder, writes the default config and builds the logger. onEnable then opens
 * the database and wires the player, auth, GUI, language and migration managers together. It goes
 * on to register listeners, command executors and timed session tasks, and starts the Discord 2FA
 * bot off the main thread. The isEnabled flag is set only after every one of those steps succeeds,
 * and onDisable does its shutdown work (bot, database, forced logouts) only when that flag is
 * true.
 */
package com.qualevel.auth;

import com.qualevel.auth.bot.DiscordBot;
import com.qualevel.auth.commands.AdminCommand;
import com.qualevel.auth.commands.AuthCommand;
import com.qualevel.auth.commands.ChangePasswordCommand;
import com.qualevel.auth.commands.LoginCommand;
import com.qualevel.auth.commands.LogoutCommand;
import com.qualevel.auth.commands.PINCommand;
import com.qualevel.auth.commands.RegisterCommand;
import com.qualevel.auth.commands.RegisterPINCommand;
import com.qualevel.auth.commands.ResetPasswordCommand;
import com.qualevel.auth.commands.TwoFactorCommand;
import com.qualevel.auth.database.DatabaseManager;
import com.qualevel.auth.events.PlayerListener;
import com.qualevel.auth.gui.AdminGUI;
import com.qualevel.auth.gui.GUIListener;
import com.qualevel.auth.managers.AuthManager;
import com.qualevel.auth.managers.PlayerManager;
import com.qualevel.auth.migration.MigrationManager;
import com.qualevel.auth.tasks.SessionCheckTask;
import com.qualevel.auth.tasks.SessionCleanupTask;
import com.qualevel.auth.utils.LangManager;
import com.qualevel.auth.utils.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AtlasAuthPro extends JavaPlugin {

    /**
     * Set in onLoad and cleared at the end of onDisable, so getInstance returns null before
     * loading and after a completed disable.
     */
    private static AtlasAuthPro instance;

    private DatabaseManager databaseManager;
    private AuthManager authManager;
    private PlayerManager playerManager;
    private GUIListener guiListener;
    private AdminGUI adminGUI;
    private LangManager langManager;
    private Logger logger;
    private MigrationManager migrationManager;

    /**
     * Stays false when onEnable returns early or throws, which makes onDisable skip its cleanup
     * for a half-started plugin.
     */
    private boolean isEnabled = false;

    @Override
    public void onLoad() {
        instance = this;

        // Create plugin directory before anything else
        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        // Save config BEFORE creating logger
        saveDefaultConfig();

        // Initialize logger after config is available
        this.logger = new Logger(this);

        logger.info("Loading AtlasAuthPro v" + getDescription().getVersion() + "...");
    }

    @Override
    public void onEnable() {

        try {
            // Initialize database
            databaseManager = new DatabaseManager();
            // A false result stops enabling before any manager, listener or command exists, so the
            // other fields remain null.
            if (!databaseManager.initialize()) {
                logger.severe("Failed to initialize database! Disabling plugin...");
                getServer().getPluginManager().disablePlugin(this);
                return;
            }

            // PlayerManager receives the database before AuthManager is built around it; the GUI
            // classes then take the finished AuthManager, so this order keeps each constructor
            // supplied with ready objects.
            playerManager = new PlayerManager();
            playerManager.setDatabaseManager(databaseManager);
            authManager = new AuthManager(databaseManager, playerManager);
            guiListener = new GUIListener(authManager, databaseManager);
            adminGUI = new AdminGUI(authManager, databaseManager);
            // Built after the auth objects, so if an earlier step throws it stays null;
            // reloadPlugin checks for that.
            langManager = new LangManager(this);
            migrationManager = new MigrationManager(this, databaseManager);

            // Register listeners
            getServer().getPluginManager().registerEvents(new PlayerListener(authManager, playerManager), this);
            getServer().getPluginManager().registerEvents(guiListener, this);

            // Register commands
            registerCommands();

            // Start scheduled tasks
            startScheduledTasks();

            // Initialize Discord bot for 2FA
            initializeDiscordBot();

            // Set only here, after the bot start has merely been scheduled, so a later bot
            // connection failure does not undo it.
            isEnabled = true;
            logger.info("§aAtlasAuthPro v" + getDescription().getVersion() + " enabled successfully!");
            logger.info("§7Database: " + getConfig().getString("database.type", "SQLite"));
            logger.info("§7Total Players: " + databaseManager.getTotalPlayers());

        } catch (Exception e) {
            logger.logException("Failed to enable AtlasAuthPro", e);
            // onDisable skips its work while the plugin never finished enabling
            if (databaseManager != null) {
                databaseManager.close();
            }
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {

        // disablePlugin, called from the failure paths in onEnable, also lands here; returning
        // early avoids touching managers that were never built.
        if (!isEnabled) {
            return;
        }

        try {
            // Shutdown Discord bot
            shutdownDiscordBot();

            // Close database connection
            if (databaseManager != null) {
                databaseManager.close();
            }

            // Force logout all online players
            for (Player player : getServer().getOnlinePlayers()) {
                if (authManager != null && authManager.isLoggedIn(player.getUniqueId())) {
                    authManager.logout(player);
                }
            }

            logger.info("§cAtlasAuthPro disabled successfully!");

        } catch (Exception e) {
            logger.severe("Error during plugin disable: " + e.getMessage());
        }

        instance = null;
    }

    /**
     * Bukkit's getCommand returns null for a command that plugin.yml does not declare, so each
     * block is skipped rather than failing. Only login gets a permission message, and auth gets no
     * permission at all here.
     */
    private void registerCommands() {

        // Main auth commands
        PluginCommand loginCmd = getCommand("login");
        if (loginCmd != null) {
            loginCmd.setExecutor(new LoginCommand(authManager, playerManager));
            loginCmd.setPermission("atlasauth.login");
            loginCmd.setPermissionMessage(getConfig().getString("messages.admin-no-permission", "&cYou don't have permission to use this command!"));
        }

        PluginCommand registerCmd = getCommand("register");
        if (registerCmd != null) {
            registerCmd.setExecutor(new RegisterCommand(authManager, playerManager));
            registerCmd.setPermission("atlasauth.register");
        }

        PluginCommand logoutCmd = getCommand("logout");
        if (logoutCmd != null) {
            logoutCmd.setExecutor(new LogoutCommand(authManager));
            logoutCmd.setPermission("atlasauth.logout");
        }

        // Password commands
        PluginCommand changePassCmd = getCommand("changepassword");
        if (changePassCmd != null) {
            changePassCmd.setExecutor(new ChangePasswordCommand(authManager));
            changePassCmd.setPermission("atlasauth.changepassword");
        }

        PluginCommand resetPassCmd = getCommand("resetpassword");
        if (resetPassCmd != null) {
            resetPassCmd.setExecutor(new ResetPasswordCommand(authManager));
            resetPassCmd.setPermission("atlasauth.resetpassword");
        }

        // Combined auth command
        PluginCommand authCmd = getCommand("auth");
        if (authCmd != null) {
            authCmd.setExecutor(new AuthCommand(authManager, playerManager));
        }

        // Admin commands
        PluginCommand adminCmd = getCommand("atlasadmin");
        if (adminCmd != null) {
            adminCmd.setExecutor(new AdminCommand(authManager, databaseManager));
            adminCmd.setPermission("atlasauth.admin");
        }

        // Two-Factor Authentication command
        PluginCommand twoFactorCmd = getCommand("2fa");
        if (twoFactorCmd != null) {
            twoFactorCmd.setExecutor(new TwoFactorCommand(authManager));
            twoFactorCmd.setPermission("atlasauth.2fa");
        }

        // PIN commands
        PluginCommand pinCmd = getCommand("pin");
        if (pinCmd != null) {
            pinCmd.setExecutor(new PINCommand(authManager));
            pinCmd.setPermission("atlasauth.pin");
        }

        PluginCommand registerPINCmd = getCommand("registerpin");
        if (registerPINCmd != null) {
            registerPINCmd.setExecutor(new RegisterPINCommand(authManager));
            registerPINCmd.setPermission("atlasauth.registerpin");
        }

        logger.info("All commands registered successfully!");
    }

    /**
     * Config values are in seconds and are turned into server ticks at 20 per second. Both timers
     * run asynchronously, first after one full interval and then repeatedly at that interval.
     */
    private void startScheduledTasks() {

        // Session cleanup task
        long cleanupInterval = getConfig().getLong("performance.cleanup-interval", 300) * 20L;
        new SessionCleanupTask(databaseManager, authManager).runTaskTimerAsynchronously(this, cleanupInterval, cleanupInterval);

        // Session validation task
        long sessionCheckInterval = getConfig().getLong("security.session-duration", 86400) * 20L / 10L; // Check every 10% of session duration
        if (sessionCheckInterval > 0) {
            new SessionCheckTask(authManager).runTaskTimerAsynchronously(this, sessionCheckInterval, sessionCheckInterval);
        }

        logger.info("Scheduled tasks started!");
    }

    private void initializeDiscordBot() {
        // Check if Discord 2FA is enabled in config
        if (!getConfig().getBoolean("discord-2fa.enabled", false)) {
            logger.info("Discord 2FA is disabled in configuration");
            return;
        }

        // Run in async task to not block main thread
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            DiscordBot bot = new DiscordBot();
            boolean success = bot.initialize();

            if (success) {
                logger.info("§aDiscord bot initialized successfully for 2FA!");
            } else {
                logger.warning("Failed to initialize Discord bot. 2FA will not work until configured correctly.");
            }
        });
    }

    private void shutdownDiscordBot() {
        // getInstance is non-null only after a successful initialize, so nothing is done if the
        // bot is disabled, failed, or is still connecting.
        DiscordBot bot = DiscordBot.getInstance();
        if (bot != null) {
            bot.shutdown();
        }
    }

    /**
     * Re-reads config.yml and the language files. Objects already built in onEnable are not
     * rebuilt here.
     */
    public void reloadPlugin() {
        reloadConfig();
        if (langManager != null) {
            langManager.reloadLang();
        }
        logger.info("Configuration reloaded!");
    }

    // Getters
    public static AtlasAuthPro getInstance() {
        // Null outside the onLoad-to-onDisable span.
        return instance;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public GUIListener getGuiListener() {
        return guiListener;
    }

    public AdminGUI getAdminGUI() {
        return adminGUI;
    }

    public LangManager getLangManager() {
        return langManager;
    }

    public Logger getPluginLogger() {
        return logger;
    }

    public boolean isPluginEnabled() {
        // True only after onEnable has finished every step, and it stays true after a later
        // disable.
        return isEnabled;
    }

    public MigrationManager getMigrationManager() {
        return migrationManager;
    }
}
