/*
 * Handles player registration. The player must give exactly two non-empty arguments, a password
 * and its confirmation, and the password must not equal the player's name in any letter case. The
 * pair then goes to AuthManager.register. This class never compares the two values with each
 * other; both are handed on as typed.
 */
package com.qualevel.auth.commands;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.managers.AuthManager;
import com.qualevel.auth.managers.PlayerManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {
    
    private final AuthManager authManager;
    private final PlayerManager playerManager;
    
    public RegisterCommand(AuthManager authManager, PlayerManager playerManager) {
        this.authManager = authManager;
        this.playerManager = playerManager;
    }
    
    /**
     * Every branch returns true, so Bukkit's own usage text never appears. A wrong argument count
     * shows the text under messages-v2.register-usage, or the built-in default when that key is
     * missing.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length != 2) {
            String usageMsg = AtlasAuthPro.getInstance().getConfig().getString("messages-v2.register-usage", "&7Usage: &e/register <password> <confirm> &7| Alias: &e/reg <password> <confirm>");
            player.sendMessage(colorize(usageMsg));
            return true;
        }
        
        String password = args[0];
        String confirm = args[1];
        
        // An empty password or confirmation is refused here, before the username check or the
        // manager sees it.
        if (password == null || password.isEmpty() || confirm == null || confirm.isEmpty()) {
            player.sendMessage(colorize("&cInvalid input!"));
            return true;
        }
        
        // Password cannot be username
        if (password.equalsIgnoreCase(player.getName())) {
            // The comparison ignores case, so a player named Steve cannot use steve or STEVE.
            // Steve1 still passes on to the manager.
            player.sendMessage(colorize("&cPassword cannot be your username!"));
            return true;
        }
        
        // Both values go through unchanged. Any rule on length, strength or the two values
        // matching is not applied in this class.
        authManager.register(player, password, confirm);
        
        return true;
    }
    
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
