/*
 * Runs a two-step password reset from one command. With no arguments it asks AuthManager for a
 * reset token and shows it to the player. With two arguments it takes a token and a new password
 * and hands them to AuthManager.resetPassword. Any other argument count prints both usage forms.
 * Only the token's shape is checked here; whether it matches an issued token is left to the
 * manager.
 */
package com.qualevel.auth.commands;

import com.qualevel.auth.managers.AuthManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ResetPasswordCommand implements CommandExecutor {
    
    private final AuthManager authManager;
    
    public ResetPasswordCommand(AuthManager authManager) {
        this.authManager = authManager;
    }
    
    /**
     * Branches on args.length. Zero issues a token, two redeems one, and one or three or more fall
     * through to the usage lines at the end. Every path returns true, so Bukkit adds no usage
     * text.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length == 0) {
            String token = authManager.generateResetToken(player);
            // A null or empty result counts as a failure, so no token block is shown.
            if (token == null || token.isEmpty()) {
                player.sendMessage(colorize("&cFailed to generate reset token!"));
                return true;
            }
            player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
            player.sendMessage(colorize("&a&lPASSWORD RESET TOKEN"));
            player.sendMessage(colorize("&7Your reset token: &e" + token));
            player.sendMessage(colorize("&7Expires in: &e1 hour"));
            player.sendMessage("");
            // The usage line includes the token itself, so the player only has to add the new
            // password.
            player.sendMessage(colorize("&7Usage: &e/resetpassword " + token + " <newpassword>"));
            player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
            return true;
        }
        
        if (args.length == 2) {
            String token = args[0];
            String newPassword = args[1];
            
            if (token == null || token.isEmpty() || newPassword == null || newPassword.isEmpty()) {
                player.sendMessage(colorize("&cInvalid input!"));
                return true;
            }
            
            // Token format check
            if (!token.matches("^[A-Z0-9]{8}$")) {
                // Only exactly eight characters of uppercase letters and digits are accepted.
                // AB12CD34 passes, while ab12cd34 or a seven-character value is refused before the
                // manager is called.
                player.sendMessage(colorize("&cInvalid token format!"));
                return true;
            }
            
            // The success lines are sent only when resetPassword returns true. On false, this
            // method sends nothing further.
            if (authManager.resetPassword(player, token, newPassword)) {
                player.sendMessage(colorize("&a✓ Password reset successfully!"));
                player.sendMessage(colorize("&7You can now login with your new password."));
            }
            return true;
        }
        
        player.sendMessage(colorize("&cUsage: /resetpassword - to get token"));
        player.sendMessage(colorize("&cUsage: /resetpassword <token> <newpassword> - to reset"));
        return true;
    }
    
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
