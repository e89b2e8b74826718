/*
 * Handles /logout for players. It refuses when the player is not logged in; otherwise it logs them
 * out through AuthManager and then notifies the PlayerManager if AuthManager has one.
 */
package com.qualevel.auth.commands;

import com.qualevel.auth.managers.AuthManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Logout Command
 * /logout
 */
public class LogoutCommand implements CommandExecutor {

    private final AuthManager authManager;

    public LogoutCommand(AuthManager authManager) {
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // The login check comes first, so a player who is not logged in gets an error and
        // AuthManager.logout is never called.
        if (!authManager.isLoggedIn(player.getUniqueId())) {
            player.sendMessage(colorize("&cYou are not logged in!"));
            return true;
        }

        // Logout
        authManager.logout(player);
        
        // The PlayerManager is notified only after AuthManager.logout, and the step is skipped
        // when getPlayerManager returns null.
        if (authManager.getPlayerManager() != null) {
            authManager.getPlayerManager().onPlayerLogout(player);
        }

        return true;
    }

    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
