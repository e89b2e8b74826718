/*
 * Runs Discord two-factor login end to end. A DiscordStandIn is started with a bot token, and the
 * plugin is given its api URL and that token. The codes the plugin sends therefore arrive as
 * direct messages that lastCode reads back. A player links a Discord id and verifies with the
 * code; later password logins send a fresh code and wait for it. The server is shared by the
 * tests, so each uses its own players and Discord ids.
 */
package com.qualevel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.discord.DiscordStandIn;

/**
 * Discord two-factor through the bot, pointed by discord-2fa.api-url at the Discord stand-in.
 * The wrong-token test restarts the server, so it runs last (by name).
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class TwoFactorTest extends PluginTestBase {

    /**
     * The bot token DiscordStandIn accepts; settings passes it, or a different one in the last
     * test.
     */
    static final String TOKEN = "bot-token-for-tests";
    static DiscordStandIn discord;

    @BeforeAll
    static void start() throws Exception {
        // Discord starts first because settings needs its api URL.
        discord = DiscordStandIn.start(0, TOKEN);
        startServer(settings(TOKEN));
    }

    @AfterAll
    static void stopDiscord() {
        discord.stop();
    }

    /**
     * Builds the config keys that enable Discord 2FA and point the plugin at DiscordStandIn with
     * the given bot token.
     */
    static Map<String, Object> settings(String token) {
        return Map.of("discord-2fa.enabled", true, "discord-2fa.bot-token", token,
                "discord-2fa.api-url", discord.apiUrl(), "debug.show-2fa-tokens", true);
    }

    /**
     * The code in the newest direct message to that Discord id.
     */
    static String lastCode(String discordId) {
        // Scans the messages newest first and returns the first code sent to that id, or null if
        // none was sent.
        List<DiscordStandIn.DirectMessage> messages = discord.directMessages();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("code is: (\\w+)").matcher(messages.get(i).text());
            if (messages.get(i).recipientId().equals(discordId) && m.find()) {
                return m.group(1);
            }
        }
        return null;
    }

    @Test
    void linkVerifyAndLoginWithDiscordCode() {
        String id = "123456789012345678";
        register("Erin", "erinPass11");
        run("Erin /2fa link " + id);
        assertTrue(got("Erin", "2FA code sent to your Discord!"));
        // Linking sends a code and leaves the player logged out until the code is verified.
        assertFalse(loggedIn("Erin"));
        run("Erin /2fa verify " + lastCode(id));
        assertTrue(got("Erin", "2FA Verified! Login successful!"));
        assertTrue(loggedIn("Erin"));

        int sent = discord.directMessages().size();
        // A password login on a linked account sends exactly one new code and does not log the
        // player in.
        run("Erin /logout", "Erin /login erinPass11");
        assertEquals(sent + 1, discord.directMessages().size());
        assertFalse(loggedIn("Erin"));
        server.clearReceived();
        // Logging in again while a code is outstanding gives the pending notice.
        run("Erin /login erinPass11");
        assertTrue(got("Erin", "You have a pending 2FA verification!"));

        // A wrong code is rejected, and the newest code still works after it.
        run("Erin /2fa verify WRONG123");
        assertTrue(got("Erin", "Invalid or expired token!"));
        run("Erin /2fa verify " + lastCode(id));
        assertTrue(loggedIn("Erin"));
    }

    @Test
    void disableUnlinksAndAdminSeesAndResetsLinks() {
        String id = "223456789012345678";
        register("Finn", "finnPass11");
        run("Finn /2fa link " + id, "Finn /2fa verify " + lastCode(id));
        // Disabling needs the right password, and it removes the Discord id.
        run("Finn /2fa disable wrongPass1");
        assertTrue(got("Finn", "Incorrect password!"));
        run("Finn /2fa disable finnPass11");
        assertTrue(got("Finn", "Discord 2FA disabled!"));
        assertNull(plugin.getAuthManager().getDiscordId(server.player("Finn").getUniqueId()));

        register("Gus", "gusPass111");
        // Gus is made operator so /atlasadmin works, and Finn links again so the tokens list has
        // an entry for him.
        run("op Gus", "Finn /2fa link " + id, "Gus /atlasadmin tokens");
        assertTrue(got("Gus", "Finn ("));
        run("Gus /atlasadmin reset2fa Finn");
        assertTrue(got("Gus", "Reset Discord 2FA for Finn"));
        // reset2fa turns two-factor off for Finn.
        assertFalse(plugin.getAuthManager().isTwoFactorEnabled(server.player("Finn").getUniqueId()));
    }

    @Test
    void wrongBotTokenLeavesTheBotUnconnected() throws Exception {
        // The server restarts with a bot token that Discord rejects; stopServer ends the running
        // server before startServer begins a fresh one.
        stopServer();
        startServer(settings("not-the-token"));
        register("Hana", "hanaPass11");
        run("Hana /2fa status");
        // With the bot unconnected, /2fa status reports it.
        assertTrue(got("Hana", "Discord bot is not connected"));
    }
}
