/*
 * Routes the /2fa command, which links a Discord account as a second login factor. Nothing runs
 * unless AuthManager.isDiscord2FAEnabled is true, not even help. After that, the first argument
 * picks an action, each with several aliases, and the second argument goes to AuthManager to link,
 * verify a code or unlink. Setup takes two calls in order: link with a Discord username, then
 * verify with the code that the help text says arrives by Discord DM. The status and help actions
 * only read state from AuthManager and DiscordBot and print it.
 */
package com.qualevel.auth.commands;

import com.qualevel.auth.bot.DiscordBot;
import com.qualevel.auth.managers.AuthManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TwoFactorCommand implements CommandExecutor {
    
    private final AuthManager authManager;
    
    public TwoFactorCommand(AuthManager authManager) {
        this.authManager = authManager;
    }
    
    /**
     * Always returns true, so every message the player sees comes from this class and not from
     * plugin.yml usage.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players!");
            return true;
        }
        
        Player player = (Player) sender;
        
        // Feature aktif mi?
        if (!authManager.isDiscord2FAEnabled()) {
            player.sendMessage(colorize("&cDiscord 2FA is not enabled on this server."));
            player.sendMessage(colorize("&7Ask an admin to enable it in config.yml"));
            return true;
        }
        
        // A bare /2fa shows the same status page as the status and info actions.
        if (args.length == 0) {
            showTwoFactorStatus(player);
            return true;
        }
        
        // Only the action is lowercased, so LINK, Link and link choose the same branch. The
        // username, code or password in args[1] keeps its case.
        String action = args[0].toLowerCase();
        
        switch (action) {
            case "link":
            case "add":
            case "enable":
                // Only args[1] is read. With /2fa link name extra, the word extra is ignored.
                if (args.length < 2) {
                    player.sendMessage(colorize("&cUsage: /2fa link <discord_username>"));
                    player.sendMessage(colorize("&7Example: /2fa link example_user"));
                    player.sendMessage(colorize("&7Your Discord DM will receive a verification code."));
                    return true;
                }
                
                String discordUsername = args[1];
                // This is the first step of setup; the verify branch below is the second.
                authManager.initiateTwoFactorSetup(player, discordUsername);
                break;
                
            case "verify":
            case "confirm":
            case "code":
                if (args.length < 2) {
                    player.sendMessage(colorize("&cUsage: /2fa verify <code>"));
                    player.sendMessage(colorize("&7Check your Discord DM for the code!"));
                    return true;
                }
                
                String code = args[1];
                // The code is passed as typed, with no format check here, unlike the PIN and
                // reset-token commands.
                authManager.verifyTwoFactorSetup(player, code);
                break;
                
            case "disable":
            case "remove":
            case "delete":
                if (args.length < 2) {
                    player.sendMessage(colorize("&cUsage: /2fa disable <password>"));
                    return true;
                }
                
                String password = args[1];
                // The password goes to AuthManager as typed. A bare /2fa disable only prints the
                // usage line.
                authManager.unlinkDiscordAccount(player, password);
                break;
                
            case "status":
            case "info":
                showTwoFactorStatus(player);
                break;
                
            case "help":
            // Any unknown action, such as /2fa foo, shows the help page instead of an error.
            default:
                showTwoFactorHelp(player);
                break;
        }
        
        return true;
    }
    
    /**
     * Makes two lookups keyed by the player's UUID: whether 2FA is on, and the linked Discord ID.
     * The first decides the status line and whether the enable or the disable hint is shown. The
     * ID line appears only when the second is non-null and non-empty.
     */
    private void showTwoFactorStatus(Player player) {
        boolean twoFactorEnabled = authManager.isTwoFactorEnabled(player.getUniqueId());
        String discordId = authManager.getDiscordId(player.getUniqueId());
        
        player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
        player.sendMessage(colorize("&3&lDISCORD TWO-FACTOR AUTHENTICATION"));
        player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
        player.sendMessage(colorize("&7Status: " + (twoFactorEnabled ? "&aEnabled" : "&cDisabled")));
        
        if (discordId != null && !discordId.isEmpty()) {
            player.sendMessage(colorize("&7Linked Discord ID: &e" + discordId));
        }
        
        if (!twoFactorEnabled) {
            player.sendMessage(colorize("&eTo enable 2FA, use: &a/2fa link <discord_username>"));
            player.sendMessage(colorize("&7Example: &a/2fa link example_user"));
        } else {
            player.sendMessage(colorize("&a✔ Your account is protected with Discord 2FA!"));
            player.sendMessage(colorize("&eTo disable, use: &a/2fa disable <password>"));
        }
        
        // Discord bot durumu
        DiscordBot bot = DiscordBot.getInstance();
        // A null instance counts as not connected, so the page still renders when no bot is
        // available.
        if (bot != null && bot.isConnected()) {
            player.sendMessage(colorize("&a✔ Discord bot is connected"));
        } else {
            player.sendMessage(colorize("&c✖ Discord bot is not connected"));
        }
        
        player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
        player.sendMessage(colorize("&7Type &a/2fa help &7for more commands"));
    }
    
    /**
     * Lists each action under its main name only. Aliases that onCommand also accepts, such as
     * add, confirm or remove, are not shown.
     */
    private void showTwoFactorHelp(Player player) {
        player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
        player.sendMessage(colorize("&3&lDISCORD 2FA HELP"));
        player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
        player.sendMessage(colorize("&e/2fa link <username> &7- Link Discord & enable 2FA"));
        player.sendMessage(colorize("&e/2fa verify <code> &7- Verify code from Discord DM"));
        player.sendMessage(colorize("&e/2fa disable <password> &7- Disable 2FA"));
        player.sendMessage(colorize("&e/2fa status &7- View 2FA status"));
        player.sendMessage(colorize("&8&m\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"));
        player.sendMessage(colorize("&3&lHow to setup:"));
        player.sendMessage(colorize("&71. Type &a/2fa link <your_discord_username>"));
        player.sendMessage(colorize("&7   Example: &a/2fa link example_user"));
        player.sendMessage(colorize("&72. Check your Discord DM for the verification code"));
        player.sendMessage(colorize("&73. Type &a/2fa verify <code> &7in Minecraft"));
        player.sendMessage(colorize("&74. Done! Your account is now protected."));
        
        // Repeats the status page's connection check, so the help page alone also shows the bot's
        // state.
        DiscordBot bot = DiscordBot.getInstance();
        if (bot != null && bot.isConnected()) {
            player.sendMessage(colorize("&a✔ Discord bot is connected"));
        } else {
            player.sendMessage(colorize("&c✖ Discord bot is not connected"));
        }
    }
    
    /**
     * Replaces & before a valid color or format code with the section sign Bukkit reads, so &a
     * shows green and &l bold. An & before any other character stays as it is.
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
