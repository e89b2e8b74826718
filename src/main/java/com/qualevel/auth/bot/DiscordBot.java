/*
 * Connects a JDA bot to Discord for two-factor login and sends messages through it. initialize
 * reads the token, channel ID and an optional alternative API address from the plugin config, then
 * blocks until the bot is ready. Only after that does it publish the static instance that other
 * code reaches through getInstance. For each login, the player gets the code as a direct message
 * through send2FACode, while sendVerificationToChannel posts a code-free notice to a shared
 * channel. That notice's message ID is remembered per player name so deleteVerificationMessage can
 * remove it later. Pending Minecraft-to-Discord links sit in a concurrent map until they are
 * removed.
 */
package com.qualevel.auth.bot;

import com.qualevel.auth.AtlasAuthPro;

import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.ConcurrentSessionController;
import net.dv8tion.jda.api.utils.data.DataObject;

public class DiscordBot {

    /**
     * Assigned only after a successful connection in initialize and cleared by shutdown; callers
     * treat null as "no working bot".
     */
    private static DiscordBot instance;
    private JDA jda;
    /**
     * Checked by the send methods, so that a bot that never connected, or was shut down, refuses
     * work rather than using a missing JDA.
     */
    private boolean isConnected = false;
    /**
     * Cached at initialize for logging and isChannelConfigured; the send and delete methods read
     * the config again each time.
     */
    private String verifyChannelId = null;

    // Track pending Discord ID links (Minecraft UUID -> Discord ID)
    private final Map<String, String> pendingDiscordLinks = new ConcurrentHashMap<>();
    
    // Track sent verification messages (Player name -> Message ID)
    private final Map<String, Long> sentMessages = new ConcurrentHashMap<>();

    public static DiscordBot getInstance() {
        return instance;
    }

    /**
     * Initialize the Discord bot
     */
    public boolean initialize() {
        String token = AtlasAuthPro.getInstance().getConfig().getString("discord-2fa.bot-token", "");
        boolean enabled = AtlasAuthPro.getInstance().getConfig().getBoolean("discord-2fa.enabled", false);

        // Checked again here as well as in the caller, so a direct call with 2FA turned off still
        // returns false without connecting.
        if (!enabled) {
            AtlasAuthPro.getInstance().getPluginLogger().info("Discord 2FA is disabled in config");
            return false;
        }

        if (token == null || token.isEmpty()) {
            AtlasAuthPro.getInstance().getPluginLogger().severe("Discord bot token not configured! Add 'discord-2fa.bot-token' in config.yml");
            return false;
        }

        verifyChannelId = AtlasAuthPro.getInstance().getConfig().getString("discord-2fa.verify-channel-id", "");
        String apiUrl = AtlasAuthPro.getInstance().getConfig().getString("discord-2fa.api-url", "");

        try {
            // Build JDA instance (api-url: another Discord API address instead of Discord's own)
            JDABuilder builder = JDABuilder.createDefault(token);
            // An empty or missing api-url keeps JDA's default Discord endpoints.
            if (apiUrl != null && !apiUrl.isEmpty()) {
                // JDA does not take the gateway from the REST address, so ask that API's gateway route
                String gateway;
                // The regex removes any trailing slashes and appends one "/gateway". So a base
                // ending in "/api/", "/api" or "/api//" always becomes "/api/gateway". The stream
                // is closed by try-with-resources even if parsing fails.
                try (InputStream in = URI.create(apiUrl.replaceFirst("/*$", "/gateway")).toURL().openStream()) {
                    // The gateway route answers with a JSON object; its "url" field is the
                    // websocket address used by the session controller below.
                    gateway = DataObject.fromJson(in).getString("url");
                }
                // REST calls go to the given base URL, and the overridden getGateway makes the
                // websocket connect to the address fetched above instead of Discord's default.
                builder.setRestConfig(new RestConfig().setBaseUrl(apiUrl))
                        .setSessionController(new ConcurrentSessionController() {
                            @Override
                            public String getGateway() {
                                return gateway;
                            }
                        });
            }
            // awaitReady blocks the calling thread until JDA has logged in and loaded its cache. A
            // bad token, an unreachable gateway or an interrupt ends in the catch blocks, and the
            // instance is then left unpublished.
            jda = builder.build().awaitReady();

            isConnected = true;
            // Publishing only after a ready connection means getInstance never hands out a
            // half-built bot.
            instance = this;
            AtlasAuthPro.getInstance().getPluginLogger().info("§aDiscord bot connected successfully!");
            AtlasAuthPro.getInstance().getPluginLogger().info("§7Bot username: " + jda.getSelfUser().getName());
            
            // A missing or wrong channel ID only produces a warning; the bot still counts as
            // connected and direct messages keep working.
            if (verifyChannelId != null && !verifyChannelId.isEmpty()) {
                TextChannel channel = jda.getTextChannelById(verifyChannelId);
                if (channel != null) {
                    AtlasAuthPro.getInstance().getPluginLogger().info("§7Verification channel: " + channel.getName());
                } else {
                    AtlasAuthPro.getInstance().getPluginLogger().warning("§cVerification channel not found! Check the channel ID.");
                }
            } else {
                AtlasAuthPro.getInstance().getPluginLogger().warning("§cNo verification channel configured! Add 'discord-2fa.verify-channel-id' in config.yml");
            }

            return true;
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag that awaitReady cleared, so the thread running
            // this task can still see the interrupt.
            Thread.currentThread().interrupt();
            AtlasAuthPro.getInstance().getPluginLogger().severe("§cDiscord bot initialization interrupted");
            return false;
        } catch (Exception e) {
            AtlasAuthPro.getInstance().getPluginLogger().severe("§cFailed to initialize Discord bot: " + e.getMessage());
            return false;
        }
    }

    /**
     * Post a 2FA notice for the player to the verification channel; the code itself goes only by
     * direct message (send2FACode), as everyone in the channel can read it
     */
    public boolean sendVerificationToChannel(String playerName, String token, int expirySeconds) {
        if (!isConnected || jda == null) {
            AtlasAuthPro.getInstance().getPluginLogger().warning("Cannot send 2FA code: Discord bot not connected");
            return false;
        }

        String channelId = AtlasAuthPro.getInstance().getConfig().getString("discord-2fa.verify-channel-id", "");
        if (channelId == null || channelId.isEmpty()) {
            AtlasAuthPro.getInstance().getPluginLogger().severe("Verification channel not configured!");
            return false;
        }

        try {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel == null) {
                AtlasAuthPro.getInstance().getPluginLogger().severe("Could not find verification channel: " + channelId);
                return false;
            }

            // Build verification message
            String message = buildVerificationMessage(playerName, expirySeconds);
            
            // Send message and store ID for later deletion; an earlier notice is deleted now
            Message sentMessage = channel.sendMessage(message).complete();
            // put returns the ID stored earlier for the same player name, so at most one notice
            // per player is tracked. The older one is deleted asynchronously with queue(), and a
            // failed deletion is not reported here.
            Long previousId = sentMessages.put(playerName, sentMessage.getIdLong());
            if (previousId != null) {
                channel.deleteMessageById(previousId).queue();
            }
            
            AtlasAuthPro.getInstance().getPluginLogger().info("[AtlasAuth] Sent Discord 2FA notice for player " + playerName);
            return true;
        } catch (ErrorResponseException e) {
            // Missing send permission is logged as severe because every later notice would fail
            // the same way; other API errors only warn.
            if (e.getErrorResponse() == ErrorResponse.MISSING_PERMISSIONS) {
                AtlasAuthPro.getInstance().getPluginLogger().severe("Bot lacks permission to send messages in verification channel!");
            } else {
                AtlasAuthPro.getInstance().getPluginLogger().warning("Error sending to verification channel: " + e.getMessage());
            }
            return false;
        } catch (Exception e) {
            AtlasAuthPro.getInstance().getPluginLogger().warning("Error sending 2FA code to channel: " + e.getMessage());
            return false;
        }
    }

    /**
     * Build verification message for Discord channel
     */
    private String buildVerificationMessage(String playerName, int expirySeconds) {
        // The expiry is inserted as plain seconds; for example, 60 gives "⏱ Expires in 60
        // seconds."
        return "🔐 **AtlasAuth Verification**\n\n" +
                "**Player:** " + playerName + "\n" +
                "**Token:** sent by direct message\n\n" +
                "Use this command in Minecraft:\n" +
                "`/2fa verify <token>`\n\n" +
                "⏱ Expires in " + expirySeconds + " seconds.";
    }

    /**
     * Delete verification message by player name
     */
    public boolean deleteVerificationMessage(String playerName) {
        // The entry is removed first, so even when the channel lookup below fails the message is
        // no longer tracked and a second call returns false.
        Long messageId = sentMessages.remove(playerName);
        if (messageId == null) {
            return false; // No message to delete
        }

        String channelId = AtlasAuthPro.getInstance().getConfig().getString("discord-2fa.verify-channel-id", "");
        if (channelId == null || channelId.isEmpty()) {
            return false;
        }

        try {
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel == null) {
                return false;
            }

            // queue() is asynchronous, so true means the deletion was requested, not that Discord
            // confirmed it.
            channel.deleteMessageById(messageId).queue();
            AtlasAuthPro.getInstance().getPluginLogger().info("[AtlasAuth] Deleted verification message for player " + playerName);
            return true;
        } catch (Exception e) {
            AtlasAuthPro.getInstance().getPluginLogger().warning("Error deleting verification message: " + e.getMessage());
            return false;
        }
    }

    /**
     * Send 2FA code to Discord user (DM)
     */
    public boolean send2FACode(String discordId, String playerName, String token, int expirySeconds) {
        if (!isConnected || jda == null) {
            AtlasAuthPro.getInstance().getPluginLogger().warning("Cannot send 2FA code: Discord bot not connected");
            return false;
        }

        try {
            // Get Discord user by ID
            User user = jda.retrieveUserById(discordId).complete();
            if (user == null) {
                AtlasAuthPro.getInstance().getPluginLogger().warning("Could not find Discord user with ID: " + discordId);
                return false;
            }

            // Build message
            String dmMessage = AtlasAuthPro.getInstance().getConfig().getString("discord-2fa.dm-message",
                    "Your Minecraft login verification code is: %token%\nThis code expires in %expiry% seconds.");

            // For player "Steve", token "ABC123" and expirySeconds 120, every occurrence of each
            // placeholder is swapped, giving "...is: ABC123\nThis code expires in 120 seconds."
            // with the default template.
            dmMessage = dmMessage.replace("%player%", playerName)
                    .replace("%token%", token)
                    .replace("%expiry%", String.valueOf(expirySeconds));

            // Send DM
            user.openPrivateChannel().complete()
                    .sendMessage(dmMessage)
                    .complete();

            AtlasAuthPro.getInstance().getPluginLogger().info("2FA code sent to Discord user: " + discordId + " (Minecraft: " + playerName + ")");
            return true;
        } catch (ErrorResponseException e) {
            // Handle specific Discord API errors
            if (e.getErrorResponse() == ErrorResponse.CANNOT_SEND_TO_USER) {
                AtlasAuthPro.getInstance().getPluginLogger().warning("Cannot send DM to user " + discordId + ": User has DMs disabled");
            } else {
                AtlasAuthPro.getInstance().getPluginLogger().warning("Error sending DM to user " + discordId + ": " + e.getMessage());
            }
            return false;
        } catch (Exception e) {
            AtlasAuthPro.getInstance().getPluginLogger().warning("Error sending 2FA code: " + e.getMessage());
            return false;
        }
    }

    /**
     * Validate Discord ID format
     */
    public boolean isValidDiscordId(String discordId) {
        // Null and empty inputs are rejected before the regex runs.
        if (discordId == null || discordId.isEmpty()) {
            return false;
        }

        // Discord IDs are numeric and typically 17-19 digits
        return discordId.matches("^\\d{17,19}$");
    }

    /**
     * Check if Discord user exists
     */
    public boolean doesDiscordUserExist(String discordId) {
        // Reports false, rather than an error, whenever the bot is not connected.
        if (!isConnected || jda == null) {
            return false;
        }

        try {
            // Blocks on a Discord REST request; any failure, including an unknown ID, counts as
            // "does not exist".
            User user = jda.retrieveUserById(discordId).complete();
            return user != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Add pending Discord link
     */
    public void addPendingLink(String mcUuid, String discordId) {
        // Keyed by the Minecraft UUID string, so a second call for the same player replaces the
        // earlier Discord ID. ConcurrentHashMap rejects null keys and values with a
        // NullPointerException.
        pendingDiscordLinks.put(mcUuid, discordId);
    }

    /**
     * Remove pending Discord link
     */
    public void removePendingLink(String mcUuid) {
        pendingDiscordLinks.remove(mcUuid);
    }

    /**
     * Get pending Discord link
     */
    public String getPendingLink(String mcUuid) {
        // Returns null when the player has no pending link.
        return pendingDiscordLinks.get(mcUuid);
    }

    /**
     * Check if bot is connected
     */
    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Check if verification channel is configured
     */
    public boolean isChannelConfigured() {
        // Reflects only the value read at initialize, not whether the channel was actually found.
        return verifyChannelId != null && !verifyChannelId.isEmpty();
    }

    /**
     * Shutdown the bot
     */
    public void shutdown() {
        // Does nothing if initialize never built a JDA. Otherwise it clears isConnected and the
        // static instance, so the send methods refuse work and getInstance returns null
        // afterwards.
        if (jda != null) {
            jda.shutdown();
            isConnected = false;
            instance = null;
            AtlasAuthPro.getInstance().getPluginLogger().info("Discord bot disconnected");
        }
    }

    /**
     * Get JDA instance
     */
    public JDA getJDA() {
        // Null until initialize has built the client; after shutdown it still returns the same,
        // now stopped, instance.
        return jda;
    }
}
