/*
 * Handles the PIN login command. It rejects non-player senders and requires exactly one argument
 * made of four to six digits, and only then passes the PIN to AuthManager.loginWithPIN. Each
 * rejection sends a colored chat message and stops there.
 */
package com.qualevel.auth.commands;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.managers.AuthManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PINCommand implements CommandExecutor {
    
    private final AuthManager authManager;
    
    public PINCommand(AuthManager authManager) {
        this.authManager = authManager;
    }
    
    /**
     * Returns true on every path, so Bukkit never prints the plugin.yml usage text. A wrong
     * argument count shows the text under messages-v2.pin-login-usage, or the built-in default
     * when that key is missing.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length != 1) {
            String usageMsg = AtlasAuthPro.getInstance().getConfig().getString("messages-v2.pin-login-usage", "&7Usage: &e/pin <your_pin>");
            player.sendMessage(colorize(usageMsg));
            return true;
        }
        
        String pin = args[0];
        
        if (pin == null || pin.isEmpty()) {
            player.sendMessage(colorize("&cInvalid PIN!"));
            return true;
        }
        
        // PIN must be numbers only and 4-6 digits
        if (!pin.matches("^\\d{4,6}$")) {
            // matches() needs the whole string to fit the pattern. So 1234 and 123456 pass, while
            // 123, 1234567 or 12a4 reach this message.
            player.sendMessage(colorize("&cPIN must be 4-6 digits!"));
            return true;
        }
        
        authManager.loginWithPIN(player, pin);
        
        return true;
    }
    
    /**
     * Replaces each & that comes before a valid color or format code with the section sign Bukkit
     * reads, so &c shows as red.
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
