/*
 * Handles /auth, a player-only command that sends login, register, logout and status to
 * AuthManager, chosen by the lower-cased first argument. With no arguments it prints the command
 * list. Each action checks its own argument count and sends a usage line when too few are given. A
 * successful login starts the Discord 2FA step in the same command, so login always comes before
 * 2FA.
 */
package com.qualevel.auth.commands;

import com.qualevel.auth.managers.AuthManager;
import com.qualevel.auth.managers.PlayerManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class AuthCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final PlayerManager playerManager;

    public AuthCommand(AuthManager authManager, PlayerManager playerManager) {
        this.authManager = authManager;
        this.playerManager = playerManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // Every path returns true, so Bukkit never shows its own usage message for this command.
        if (args.length == 0) {
            player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
            player.sendMessage(colorize("&3&lATLAS AUTH COMMANDS"));
            player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
            player.sendMessage(colorize("&e/auth login <password> &7- Login to account"));
            player.sendMessage(colorize("&e/auth register <pass> <confirm> &7- Register"));
            player.sendMessage(colorize("&e/auth logout &7- Logout from account"));
            player.sendMessage(colorize("&e/auth status &7- Check login status"));
            player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
            return true;
        }

        String action = args[0].toLowerCase();

        switch (action) {
            case "login":
                if (args.length < 2) {
                    player.sendMessage(colorize("&cUsage: /auth login <password>"));
                    return true;
                }
                // initiateDiscord2FA runs only when login returns true; on a failed login this
                // command itself sends nothing, and any feedback comes from AuthManager.
                if (authManager.login(player, args[1])) {
                    authManager.initiateDiscord2FA(player);
                }
                break;

            case "register":
                // Both the password and its confirmation are required; arguments after args[2] are
                // ignored, and checking that the two match is left to AuthManager.register.
                if (args.length < 3) {
                    player.sendMessage(colorize("&cUsage: /auth register <password> <confirm>"));
                    return true;
                }
                authManager.register(player, args[1], args[2]);
                break;

            case "logout":
                // Unlike /logout, this path neither checks the login state first nor notifies the
                // PlayerManager; it calls AuthManager.logout directly.
                authManager.logout(player);
                break;

            case "status":
                // The login state is read once by UUID and used only for the status line below.
                boolean isLoggedIn = authManager.isLoggedIn(player.getUniqueId());
                player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
                player.sendMessage(colorize("&3&lAUTH STATUS"));
                player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
                player.sendMessage(colorize("&7Player: &e" + player.getName()));
                player.sendMessage(colorize("&7Status: " + (isLoggedIn ? "&aLogged In" : "&cNot Logged In")));
                player.sendMessage(colorize("&7UUID: &f" + player.getUniqueId()));
                player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
                break;

            default:
                player.sendMessage(colorize("&cUnknown action! Use: login, register, logout, status"));
                break;
        }

        return true;
    }

    /**
     * Turns & colour codes into Minecraft's section-sign codes, e.g. &c becomes red.
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
