/*
 * Handles the /atlasadmin command for players with the atlasauth.admin permission. With no
 * arguments it opens the admin GUI; otherwise the first argument selects a subcommand. Account
 * actions (password reset, forced logout, 2FA reset, player info, token listing) find an online
 * player and call AuthManager, while list and stats open AdminGUI screens. Migration subcommands
 * are parsed here into a source name and a --force flag and passed to MigrationManager, whose
 * in-progress state gates start, preview and cancel. The detect subcommand runs four plugin
 * detectors on an async task and reports the results on the main thread.
 */
package com.qualevel.auth.commands;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.database.DatabaseManager;
import com.qualevel.auth.gui.AdminGUI;
import com.qualevel.auth.managers.AuthManager;
import com.qualevel.auth.migration.AuthMeDetector;
import com.qualevel.auth.migration.LoginSecurityDetector;
import com.qualevel.auth.migration.MigrationManager;
import com.qualevel.auth.migration.NLoginDetector;
import com.qualevel.auth.migration.OpenLoginDetector;
import com.qualevel.auth.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Admin Command
 *
 * Commands:
 * /atlasadmin - Open GUI
 * /atlasadmin forcereset <player>
 * /atlasadmin forcelogout <player>
 * /atlasadmin reset2fa <player>
 * /atlasadmin tokens (DEBUG)
 * /atlasadmin migrate start [source]
 * /atlasadmin migrate preview [source]
 * /atlasadmin migrate confirm
 * /atlasadmin migrate rollback
 * /atlasadmin migrate cancel
 */
public class AdminCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final DatabaseManager databaseManager;
    private final AdminGUI adminGUI;
    private final MigrationManager migrationManager;

    public AdminCommand(AuthManager authManager, DatabaseManager databaseManager) {
        this.authManager = authManager;
        this.databaseManager = databaseManager;
        // Each AdminCommand builds its own AdminGUI from the same two managers it uses for the
        // text subcommands.
        this.adminGUI = new AdminGUI(authManager, databaseManager);
        // The migration manager is fetched once from the plugin singleton and cached, so the
        // plugin must already hold it when this command is constructed.
        this.migrationManager = AtlasAuthPro.getInstance().getMigrationManager();
    }

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text; every usage hint
     * is sent from here instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Console senders are turned away before the permission check because the GUI and every
        // handler method work on a Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // One permission gates the GUI and all subcommands alike; there are no finer
        // per-subcommand permissions.
        if (!player.hasPermission("atlasauth.admin")) {
            player.sendMessage(Utils.colorize("&cYou need the &eatlasauth.admin &cpermission!"));
            return true;
        }

        if (args.length == 0) {
            // Open GUI
            adminGUI.openMainMenu(player);
            return true;
        }

        // Lower-casing lets the subcommand match in any case, e.g. FORCERESET, while player-name
        // arguments in args[1] are passed on unchanged.
        String subcmd = args[0].toLowerCase();

        switch (subcmd) {
            case "forcereset":
                if (args.length < 2) {
                    player.sendMessage(Utils.colorize("&cUsage: /atlasadmin forcereset <player>"));
                    return true;
                }
                
                String targetName = args[1];
                // Bukkit.getPlayerExact only resolves online players, so an offline account cannot
                // be reset here. The confirmation echoes the name as typed, not target.getName().
                Player target = Bukkit.getPlayerExact(targetName);
                
                if (target != null) {
                    authManager.adminResetPassword(target.getUniqueId());
                    player.sendMessage(Utils.colorize("&aPassword reset for &e" + targetName));
                } else {
                    player.sendMessage(Utils.colorize("&cPlayer not found or offline!"));
                }
                break;

            case "forcelogout":
                if (args.length < 2) {
                    player.sendMessage(Utils.colorize("&cUsage: /atlasadmin forcelogout <player>"));
                    return true;
                }
                
                String logoutName = args[1];
                // Uses the same online-only exact lookup as forcereset; the logout itself is done
                // by AuthManager using the UUID.
                Player logoutTarget = Bukkit.getPlayerExact(logoutName);
                
                if (logoutTarget != null) {
                    authManager.adminForceLogout(logoutTarget.getUniqueId());
                    player.sendMessage(Utils.colorize("&aForce logged out &e" + logoutName));
                } else {
                    player.sendMessage(Utils.colorize("&cPlayer not found or offline!"));
                }
                break;

            case "reset2fa":
                if (args.length < 2) {
                    player.sendMessage(Utils.colorize("&cUsage: /atlasadmin reset2fa <player>"));
                    return true;
                }
                
                String reset2faName = args[1];
                // Name lookup and all feedback for this subcommand are handled in handleReset2FA.
                handleReset2FA(player, reset2faName);
                break;

            case "tokens":
                handleListTokens(player);
                break;

            case "view":
                if (args.length < 2) {
                    player.sendMessage(Utils.colorize("&cUsage: /atlasadmin view <player>"));
                    return true;
                }
                
                String viewName = args[1];
                // Unlike the other subcommands, this uses Bukkit.getPlayer, which can also match
                // an online player by a partial name, so the header prints viewTarget.getName()
                // rather than the typed name.
                Player viewTarget = Bukkit.getPlayer(viewName);
                
                if (viewTarget != null) {
                    player.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
                    player.sendMessage(Utils.colorize("&aPlayer Info: &e" + viewTarget.getName()));
                    player.sendMessage(Utils.colorize("&7UUID: &f" + viewTarget.getUniqueId()));
                    // getAddress returns a socket address, so this line prints its toString form,
                    // which includes the port as well as the IP.
                    player.sendMessage(Utils.colorize("&7IP: &f" + viewTarget.getAddress()));
                    player.sendMessage(Utils.colorize("&7Logged in: " + (authManager.isLoggedIn(viewTarget.getUniqueId()) ? "&aYes" : "&cNo")));
                    
                    // The 2FA lines appear only when Discord 2FA is enabled server-wide, and the
                    // linked ID is shown only when it is non-null and non-empty.
                    if (authManager.isDiscord2FAEnabled()) {
                        player.sendMessage(Utils.colorize("&7Discord 2FA: " + (authManager.isTwoFactorEnabled(viewTarget.getUniqueId()) ? "&aEnabled" : "&cDisabled")));
                        String discordId = authManager.getDiscordId(viewTarget.getUniqueId());
                        if (discordId != null && !discordId.isEmpty()) {
                            player.sendMessage(Utils.colorize("&7Linked Discord: &e" + discordId));
                        }
                    }
                    player.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
                } else {
                    player.sendMessage(Utils.colorize("&cPlayer not found or offline!"));
                }
                break;

            case "reload":
                // Looks the plugin up by its registered name and calls Bukkit's reloadConfig on
                // it; nothing else is reloaded here.
                Bukkit.getPluginManager().getPlugin("AtlasAuthPro").reloadConfig();
                player.sendMessage(Utils.colorize("&aConfig reloaded!"));
                break;

            case "list":
                // Opens the player list at page index 0, the first page.
                adminGUI.openPlayerList(player, 0);
                break;

            case "stats":
                adminGUI.openStatistics(player);
                break;

            case "migrate":
                handleMigrationCommand(player, args);
                break;
                
            case "security":
                if (args.length >= 2 && args[1].equalsIgnoreCase("audit")) {
                    // Looks the migration manager up from the singleton again instead of using the
                    // cached field; the audit and its output are left to MigrationManager.
                    AtlasAuthPro.getInstance().getMigrationManager().runSecurityAudit(player);
                } else {
                    player.sendMessage(Utils.colorize("&eUsage: /atlasadmin security audit"));
                }
                break;

            case "detect":
                handleMultiDetectCommand(player);
                break;

            // Any unrecognised subcommand ends up here and shows the help list rather than an
            // error.
            default:
                player.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
                player.sendMessage(Utils.colorize("&3&lAtlas Auth Admin"));
                player.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
                player.sendMessage(Utils.colorize("&e/atlasadmin &7- GUI panel"));
                player.sendMessage(Utils.colorize("&e/atlasadmin forcereset <player> &7- Reset pw"));
                player.sendMessage(Utils.colorize("&e/atlasadmin forcelogout <player> &7- Force logout"));
                player.sendMessage(Utils.colorize("&e/atlasadmin reset2fa <player> &7- Reset 2FA"));
                player.sendMessage(Utils.colorize("&e/atlasadmin tokens &7- 2FA tokens (debug)"));
                player.sendMessage(Utils.colorize("&e/atlasadmin view <player> &7- Player info"));
                player.sendMessage(Utils.colorize("&e/atlasadmin list &7- Player list"));
                player.sendMessage(Utils.colorize("&e/atlasadmin stats &7- Statistics"));
                player.sendMessage(Utils.colorize("&e/atlasadmin reload &7- Reload config"));
                player.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
                break;
        }

        return true;
    }

    /**
     * Reset 2FA for player
     */
    private void handleReset2FA(Player admin, String targetName) {
        // Tries getPlayerExact first, and only if that returns null scans online players,
        // comparing names while ignoring case. Both paths call adminReset2FA once by UUID, report
        // success or failure from its boolean result, and tell the admin the player was logged
        // out.
        Player targetPlayer = Bukkit.getPlayerExact(targetName);
        
        if (targetPlayer == null) {
            // Fall back to a case-insensitive scan of online players
            boolean found = false;
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().equalsIgnoreCase(targetName)) {
                    UUID uuid = p.getUniqueId();
                    // Unlike the direct path below, this branch does not send the target the
                    // re-link hint.
                    if (authManager.adminReset2FA(uuid)) {
                        admin.sendMessage(Utils.colorize("&a\u2714 Reset Discord 2FA for &e" + targetName));
                        admin.sendMessage(Utils.colorize("&7Player force logged out."));
                        p.sendMessage(Utils.colorize("&c\u26a0 Discord 2FA reset by admin!"));
                    } else {
                        admin.sendMessage(Utils.colorize("&c\u2716 Failed to reset 2FA for &e" + targetName));
                    }
                    // found is set whether or not the reset succeeded, so the not-found message
                    // appears only when no online name matched.
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                admin.sendMessage(Utils.colorize("&cPlayer &e" + targetName + " &cnot found."));
            }
            return;
        }

        UUID targetUuid = targetPlayer.getUniqueId();
        if (authManager.adminReset2FA(targetUuid)) {
            admin.sendMessage(Utils.colorize("&a\u2714 Reset Discord 2FA for &e" + targetName));
            admin.sendMessage(Utils.colorize("&7Player force logged out."));
            targetPlayer.sendMessage(Utils.colorize("&c\u26a0 Discord 2FA reset by admin!"));
            targetPlayer.sendMessage(Utils.colorize("&7Re-link: &a/2fa link <discord_id>"));
        } else {
            admin.sendMessage(Utils.colorize("&c\u2716 Failed to reset 2FA for &e" + targetName));
        }
    }

    /**
     * List active 2FA tokens (DEBUG ONLY)
     */
    private void handleListTokens(Player admin) {
        // Two checks run in order: first the debug.show-2fa-tokens config flag, which defaults to
        // false when missing, then the server-wide Discord 2FA switch. The token list is fetched
        // only if both pass.
        AtlasAuthPro plugin = AtlasAuthPro.getInstance();
        
        if (!plugin.getConfig().getBoolean("debug.show-2fa-tokens", false)) {
            admin.sendMessage(Utils.colorize("&cToken listing disabled. Enable debug.show-2fa-tokens."));
            return;
        }

        if (!authManager.isDiscord2FAEnabled()) {
            admin.sendMessage(Utils.colorize("&cDiscord 2FA not enabled."));
            return;
        }

        // Each token map is read for its username and user_uuid string entries, cast directly to
        // String.
        List<Map<String, Object>> tokens = authManager.getActive2FATokens();

        admin.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
        admin.sendMessage(Utils.colorize("&3&lActive 2FA Tokens (DEBUG)"));
        admin.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));

        if (tokens.isEmpty()) {
            admin.sendMessage(Utils.colorize("&7No active tokens."));
        } else {
            admin.sendMessage(Utils.colorize("&7Total: &e" + tokens.size()));
            
            for (Map<String, Object> token : tokens) {
                String username = (String) token.get("username");
                String uuid = (String) token.get("user_uuid");
                // Only the first 8 characters of the UUID string are shown, e.g. a UUID beginning
                // 123e4567- prints as 123e4567...
                admin.sendMessage(Utils.colorize("&e" + username + " &7(" + uuid.substring(0, 8) + "...)"));
            }
        }

        admin.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
    }

    /**
     * With no action it prints the migration help. Otherwise the lower-cased args[1] selects the
     * action: start and preview refuse to run while a migration is in progress, and cancel acts
     * only when one is.
     */
    private void handleMigrationCommand(Player player, String[] args) {
        if (args.length < 2) {
            player.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
            player.sendMessage(Utils.colorize("&3&lMigration"));
            player.sendMessage(Utils.colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
            player.sendMessage(Utils.colorize("&e/atlasadmin migrate preview [source]"));
            player.sendMessage(Utils.colorize("&e/atlasadmin migrate confirm"));
            player.sendMessage(Utils.colorize("&e/atlasadmin migrate start [source] --force"));
            player.sendMessage(Utils.colorize("&e/atlasadmin migrate rollback"));
            player.sendMessage(Utils.colorize("&e/atlasadmin migrate cancel"));
            return;
        }

        String action = args[1].toLowerCase();

        switch (action) {
            case "start":
                if (migrationManager.isMigrationInProgress()) {
                    player.sendMessage(Utils.colorize("&cMigration in progress!"));
                    return;
                }
                // The flag may appear anywhere in args and in any case, e.g. /atlasadmin migrate
                // start authme --FORCE sets force to true.
                boolean force = hasFlag(args, "--force");
                // The source is null when none was given; how a null source is handled is up to
                // MigrationManager.
                migrationManager.startMigration(player, parseMigrationSource(args), force);
                break;

            case "preview":
                if (migrationManager.isMigrationInProgress()) {
                    player.sendMessage(Utils.colorize("&cMigration in progress!"));
                    return;
                }
                migrationManager.previewMigration(player, parseMigrationSource(args));
                break;

            // dryrun is an alias: it prints a pointer to preview and then makes the same preview
            // call.
            case "dryrun":
                player.sendMessage(Utils.colorize("&eUse &a/atlasadmin migrate preview [source] &efor a no-change preview."));
                migrationManager.previewMigration(player, parseMigrationSource(args));
                break;

            case "confirm":
                // confirm and rollback take no arguments and leave all state checks to
                // MigrationManager.
                migrationManager.confirmMigration(player);
                break;

            case "rollback":
                migrationManager.rollbackLatest(player);
                break;

            case "cancel":
                if (migrationManager.isMigrationInProgress()) {
                    migrationManager.cancelMigration();
                    player.sendMessage(Utils.colorize("&aMigration cancelled!"));
                } else {
                    player.sendMessage(Utils.colorize("&cNo migration in progress."));
                }
                break;

            default:
                player.sendMessage(Utils.colorize("&cUnknown: " + action));
                break;
        }
    }

    /**
     * Returns the first argument from index 2 onward that is not a -- flag and not the word start
     * or preview, lower-cased, or null if there is none. Example: [migrate, start, --force,
     * AuthMe] skips --force and returns authme, while [migrate, preview] has nothing past index 1
     * and returns null.
     */
    private String parseMigrationSource(String[] args) {
        for (int i = 2; i < args.length; i++) {
            String arg = args[i].toLowerCase();
            if (!arg.startsWith("--") && !arg.equals("start") && !arg.equals("preview")) {
                return arg;
            }
        }
        return null;
    }

    /**
     * Checks every argument, including the subcommand words at index 0 and 1, and ignores case.
     */
    private boolean hasFlag(String[] args, String flag) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase(flag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sprawdza wszystkie dostępne migracje naraz
     */
    private void handleMultiDetectCommand(Player player) {
        // This message is sent at once on the calling thread, so the admin gets feedback before
        // the async scan finishes.
        player.sendMessage(Utils.colorize("&e\ud83d\udd0d Detecting auth plugins..."));
        
        // Uruchom detekcję asynchronicznie
        Bukkit.getScheduler().runTaskAsynchronously(AtlasAuthPro.getInstance(), () -> {
            // The four detectors run one after another on the async thread, so the total wait is
            // the sum of their detect() calls, and the server thread is not held while they run.
            NLoginDetector nlogin = new NLoginDetector();
            nlogin.detect();
            
            OpenLoginDetector openlogin = new OpenLoginDetector();
            openlogin.detect();
            
            AuthMeDetector authme = new AuthMeDetector();
            authme.detect();
            
            LoginSecurityDetector loginSecurity = new LoginSecurityDetector();
            loginSecurity.detect();
            
            // Wróć do głównego wątku dla wiadomości
            Bukkit.getScheduler().runTask(AtlasAuthPro.getInstance(), () -> {
                // The results are read only after all four detect() calls have finished, because
                // this main-thread task is scheduled from the end of the async block.
                if (nlogin.isFound()) {
                    // The nLogin and OpenLogin detectors are separate objects, and each reports
                    // its own found flag and player count.
                    player.sendMessage(Utils.colorize("&a\u2713 nLogin/OpeNLogin found! &7(" + nlogin.getPlayerCount() + " players)"));
                } else {
                    player.sendMessage(Utils.colorize("&7\u2a2f nLogin not found"));
                }
                
                if (openlogin.isFound()) {
                    player.sendMessage(Utils.colorize("&a\u2713 OpenLogin/OpeNLogin found! &7(" + openlogin.getPlayerCount() + " players)"));
                } else {
                    player.sendMessage(Utils.colorize("&7\u2a2f OpenLogin not found"));
                }
                
                if (authme.isFound()) {
                    player.sendMessage(Utils.colorize("&a\u2713 AuthMe found! &7(" + authme.getPlayerCount() + " players)"));
                } else {
                    player.sendMessage(Utils.colorize("&7\u2a2f AuthMe not found"));
                }
                
                if (loginSecurity.isFound()) {
                    player.sendMessage(Utils.colorize("&a\u2713 LoginSecurity found! &7(" + loginSecurity.getPlayerCount() + " players)"));
                } else {
                    player.sendMessage(Utils.colorize("&7\u2a2f LoginSecurity not found"));
                }
                
                // The preview hint is sent whether or not any plugin was found. All four detectors
                // are closed after their results have been printed.
                player.sendMessage(Utils.colorize("&eUse: &a/atlasadmin migrate preview [source]"));
                
                // Zamknij detektory
                nlogin.close();
                openlogin.close();
                authme.close();
                loginSecurity.close();
            });
        });
    }
}
