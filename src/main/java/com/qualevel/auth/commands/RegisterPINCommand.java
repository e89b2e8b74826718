/*
 * Lets a logged-in player set a PIN. The sender must be a player who is logged in according to
 * AuthManager.isLoggedIn, and must give a password plus a PIN of four to six digits; both then go
 * to AuthManager.setPIN. The login check runs before the argument count, so a player who is not
 * logged in gets the login message whatever they typed.
 */
package com.qualevel.auth.commands;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.managers.AuthManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterPINCommand implements CommandExecutor {
    
    private final AuthManager authManager;
    
    public RegisterPINCommand(AuthManager authManager) {
        this.authManager = authManager;
    }
    
    /**
     * Returns true on every path, so Bukkit shows no usage of its own. The usage text comes from
     * messages-v2.registerpin-usage, with a built-in default.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!authManager.isLoggedIn(player.getUniqueId())) {
            player.sendMessage(colorize("&cYou must be logged in to set a PIN!"));
            return true;
        }
        
        if (args.length != 2) {
            String usageMsg = AtlasAuthPro.getInstance().getConfig().getString("messages-v2.registerpin-usage", "&7Usage: &e/registerpin <your_password> <new_pin>");
            player.sendMessage(colorize(usageMsg));
            return true;
        }
        
        String password = args[0];
        String pin = args[1];
        
        if (password == null || password.isEmpty() || pin == null || pin.isEmpty()) {
            player.sendMessage(colorize("&cInvalid input!"));
            return true;
        }
        
        // Uses the same rule as PIN login: 4821 or 482193 pass, while 48 or 4821a are refused. The
        // password gets no check here beyond being non-empty; it reaches setPIN as typed.
        if (!pin.matches("^\\d{4,6}$")) {
            player.sendMessage(colorize("&cPIN must be 4-6 digits!"));
            return true;
        }
        
        authManager.setPIN(player, password, pin);
        
        return true;
    }
    
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
