/*
 * Handles /changepassword for players. It requires exactly two arguments, rejects empty passwords,
 * and rejects an old or new password equal to the player's name ignoring case. It then hands the
 * change to AuthManager, which decides whether the old password is correct.
 */
package com.qualevel.auth.commands;

import com.qualevel.auth.managers.AuthManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Change Password Command
 * /changepassword <oldpassword> <newpassword>
 */
public class ChangePasswordCommand implements CommandExecutor {

    private final AuthManager authManager;

    public ChangePasswordCommand(AuthManager authManager) {
        this.authManager = authManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;

        // Exactly two arguments are accepted, so one or three both print usage, and neither
        // password can contain a space.
        if (args.length != 2) {
            player.sendMessage(colorize("&cUsage: /changepassword <oldpassword> <newpassword>"));
            player.sendMessage(colorize("&7Alias: &e/cp <old> <new>"));
            return true;
        }

        String oldPassword = args[0];
        String newPassword = args[1];

        // Walidacja
        if (oldPassword == null || oldPassword.isEmpty() || 
            newPassword == null || newPassword.isEmpty()) {
            player.sendMessage(colorize("&cInvalid input!"));
            return true;
        }

        // Example: a player named Steve who types steve as either password is refused before
        // AuthManager is called.
        if (oldPassword.equalsIgnoreCase(player.getName()) || 
            newPassword.equalsIgnoreCase(player.getName())) {
            player.sendMessage(colorize("&cPassword cannot be your username!"));
            return true;
        }

        // Zmień hasło
        authManager.changePassword(player, oldPassword, newPassword);
        return true;
    }

    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
