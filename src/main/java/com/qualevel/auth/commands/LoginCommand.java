/*
 * Handles the player login command: it turns away console senders, players already logged in and
 * players still awaiting Discord two-factor verification, then requires exactly one argument
 * before handing the password to the auth manager. Only a successful login starts the Discord 2FA
 * step. Every path returns true, so Bukkit never shows the command's registered usage text; this
 * class sends its own messages instead.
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

public class LoginCommand implements CommandExecutor {

    private final AuthManager authManager;
    private final PlayerManager playerManager;

    public LoginCommand(AuthManager authManager, PlayerManager playerManager) {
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

        if (authManager.isLoggedIn(player.getUniqueId())) {
            player.sendMessage(colorize("&aYou are already logged in!"));
            return true;
        }

        // This check comes before the argument count, so a player waiting on 2FA gets the verify
        // hint even when they typed no password.
        if (authManager.isPending2FAVerification(player.getUniqueId())) {
            player.sendMessage(colorize("&cYou have a pending 2FA verification!"));
            player.sendMessage(colorize("&ePlease check your Discord DM and enter: &a/2fa verify <code>"));
            return true;
        }

        // Arguments are split on spaces, so "/login my pass" gives two arguments and ends here
        // with the usage message.
        if (args.length != 1) {
            // The configured message is used when present; otherwise the default text after the
            // key is sent.
            String usageMsg = AtlasAuthPro.getInstance().getConfig().getString("messages-v2.login-usage", "&7Usage: &e/login <password> &7| Alias: &e/l <password>");
            player.sendMessage(colorize(usageMsg));
            return true;
        }

        String password = args[0];

        if (password == null || password.isEmpty()) {
            player.sendMessage(colorize("&cInvalid input!"));
            return true;
        }

        if (!canAttemptLogin(player)) {
            player.sendMessage(colorize("&cToo many login attempts! Wait a moment."));
            return true;
        }

        // The Discord 2FA step starts only when login returns true.
        if (authManager.login(player, password)) {
            authManager.initiateDiscord2FA(player);
        }
        return true;
    }

    // No attempt limit is applied here; every attempt is allowed.
    private boolean canAttemptLogin(Player player) {
        return true;
    }

    /**
     * Turns '&' codes into Minecraft colour codes, so "&a" becomes green.
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
