/*
 * Drives /atlasadmin as the operator Mia, registered and opped once for the whole class through
 * the shared server from startServer. Each test runs input lines through says() and checks the
 * text a player received, including lines the server emits for opened inventories, slot contents
 * and refused clicks. All tests share one server and database, so accounts made in one test remain
 * for the others. That is why the menu test reads the player total instead of assuming it.
 */
package com.qualevel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /atlasadmin for an operator: the inventory menus and the player-management sub-commands.
 */
class AdminJobsTest extends AdminTestBase {

    @BeforeAll
    static void start() throws Exception {
        // Starts the server with an empty map, then registers Mia and makes her an operator before
        // any test runs.
        startServer(Map.of());
        register("Mia", "miaPass11");
        run("op Mia");
    }

    @Test
    void menusLeadBetweenEachOtherAndGiveNoItems() {
        // The inserts run through server.callSync. Their lowercase "zz" names sort after the
        // capitalised test accounts in the username ORDER BY, so zz45 is the last row of the list.
        server.callSync(() -> {
            for (int i = 0; i < 46; i++) {
                String name = String.format("zz%02d", i);
                // nameUUIDFromBytes gives the same UUID for the same name on every run.
                plugin.getDatabaseManager().registerPlayer(UUID.nameUUIDFromBytes(name.getBytes()), name, "x", "127.0.0.1");
            }
            return null;
        });
        int total = plugin.getDatabaseManager().getTotalPlayers();
        // 46 inserted rows plus at least Mia make more than 46. A limit of 90 keeps the list to
        // exactly two pages of 45.
        assertTrue(total > 46 && total <= 90, "two list pages");

        String main = says("Mia", "Mia /atlasadmin");
        assertTrue(main.contains("inventory: Atlas Auth Admin (27 slots)"));
        assertTrue(main.contains("slot 11: Player List (PLAYER_HEAD)"));
        assertTrue(main.contains("slot 15: Statistics (BOOK)"));
        assertTrue(main.contains("slot 22: Close (BARRIER)"));

        // The click is reported as refused, since the handler cancels it, and the list opens on
        // page 1.
        String first = says("Mia", "click Mia 11");
        assertTrue(first.contains("click refused: slot 11"));
        assertTrue(first.contains("inventory: Players - Page 1 (54 slots)"));
        // Page 1 is full, so the last row slot, 44, holds a head.
        assertTrue(first.contains("slot 44: "));
        assertTrue(first.contains("slot 49: Back (BARRIER)"));
        assertTrue(first.contains("slot 53: Next Page (ARROW)"));
        assertFalse(first.contains("slot 45:"));
        // No previous page: the empty slot 45 leads nowhere
        String nowhere = says("Mia", "click Mia 45");
        assertTrue(nowhere.contains("click refused: slot 45"));
        assertFalse(nowhere.contains("inventory:"));

        String second = says("Mia", "click Mia 53");
        assertTrue(second.contains("inventory: Players - Page 2 (54 slots)"));
        // Page 2 holds total − 45 rows in slots 0 to total − 46. With a total of 48, for example,
        // zz45 sits in slot 2 and slot 3 is empty.
        assertTrue(second.contains("slot " + (total - 46) + ": zz45 (PLAYER_HEAD)"));
        assertFalse(second.contains("slot " + (total - 45) + ":"));
        assertTrue(second.contains("slot 45: Previous Page (ARROW)"));
        assertFalse(second.contains("slot 53:"));
        // The previous arrow leads back to page 1, and Back in slot 49 leads to the main menu.
        assertTrue(says("Mia", "click Mia 45").contains("inventory: Players - Page 1 (54 slots)"));
        assertTrue(says("Mia", "click Mia 49").contains("inventory: Atlas Auth Admin (27 slots)"));

        String stats = says("Mia", "click Mia 15");
        assertTrue(stats.contains("inventory: Statistics (27 slots)"));
        assertTrue(stats.contains("slot 11: Registered Players: " + total + " (PAPER)"));
        assertTrue(stats.contains("slot 15: Logged In: " + plugin.getAuthManager().getOnlinePlayersData().size() + " (EMERALD)"));
        // On the statistics menu, slot 22 is Back to the main menu. On the main menu, the same
        // slot is Close.
        assertTrue(says("Mia", "click Mia 22").contains("inventory: Atlas Auth Admin (27 slots)"));
        assertTrue(says("Mia", "click Mia 22").contains("inventory closed"));

        assertTrue(says("Mia", "Mia /atlasadmin list").contains("inventory: Players - Page 1 (54 slots)"));
        assertTrue(says("Mia", "Mia /atlasadmin stats").contains("inventory: Statistics (27 slots)"));
        // No "took:" line means no click moved an item out of any menu.
        assertFalse(received("Mia").stream().anyMatch(line -> line.startsWith("took:")));
    }

    @Test
    void forceresetRefusesTheOldPasswordUntilTheTokenReset() {
        register("Bea", "beaPass11");
        // Bea is logged out, so the /login after the reset shows whether the old password still
        // works.
        run("Bea /logout");
        assertTrue(says("Mia", "Mia /atlasadmin forcereset Bea").contains("Password reset for Bea"));
        assertTrue(got("Bea", "Your password has been reset by an admin!"));

        assertTrue(says("Bea", "Bea /login beaPass11").contains("Incorrect password"));
        assertFalse(loggedIn("Bea"));

        // The reset token is read from Bea's /resetpassword reply and used in the next command.
        Matcher token = Pattern.compile("Your reset token: (\\w+)").matcher(says("Bea", "Bea /resetpassword"));
        assertTrue(token.find());
        assertTrue(says("Bea", "Bea /resetpassword " + token.group(1) + " newBeaPass2").contains("Password reset successfully"));
        run("Bea /login newBeaPass2");
        assertTrue(loggedIn("Bea"));

        assertTrue(says("Mia", "Mia /atlasadmin forcereset Nobody").contains("Player not found or offline!"));
    }

    @Test
    void forcelogoutViewAndHelp() {
        register("Cy", "cyPass111");
        UUID cy = server.player("Cy").getUniqueId();
        String view = says("Mia", "Mia /atlasadmin view Cy");
        assertTrue(view.contains("Player Info: Cy"));
        assertTrue(view.contains("UUID: " + cy));
        assertTrue(view.contains("Logged in: Yes"));
        // The message explains the assertion: with 2FA off, the view shows no Discord line.
        assertFalse(view.contains("Discord 2FA"), "2FA is off on this server");

        assertTrue(says("Mia", "Mia /atlasadmin forcelogout Cy").contains("Force logged out Cy"));
        assertFalse(loggedIn("Cy"));
        assertTrue(got("Cy", "You have been force logged out by an admin!"));
        // After a forced logout the player is frozen again, so a move is refused.
        assertTrue(says("Cy", "move Cy").contains("move refused"));
        assertTrue(says("Mia", "Mia /atlasadmin view Cy").contains("Logged in: No"));

        assertTrue(says("Mia", "Mia /atlasadmin view Nobody").contains("Player not found or offline!"));
        assertTrue(says("Mia", "Mia /atlasadmin forcelogout").contains("Usage: /atlasadmin forcelogout <player>"));
        String help = says("Mia", "Mia /atlasadmin whatever");
        assertTrue(help.contains("/atlasadmin forcereset <player> - Reset pw"));
        assertTrue(help.contains("/atlasadmin reload - Reload config"));
    }

    @Test
    void refusedWithoutPermissionFromTheConsoleAndBeforeLogin() {
        register("Dee", "deePass11");
        String refused = says("Dee", "Dee /atlasadmin", "Dee /atlasadmin forcelogout Mia");
        // Splitting on the message gives one more piece than its number of occurrences, so this
        // asserts exactly two refusals.
        assertEquals(2, refused.split("You do not have permission").length - 1);
        assertFalse(refused.contains("inventory:"));
        assertTrue(loggedIn("Mia"));

        // The output size is recorded first, so only the lines the console command adds are
        // searched.
        int lines = server.output().size();
        run("/atlasadmin forcelogout Mia");
        assertTrue(server.output().subList(lines, server.output().size())
                .contains("[console] This command can only be used by players!"));
        assertTrue(loggedIn("Mia"));

        // Eli is an operator but has not logged in, so being an operator does not skip the login
        // lock.
        run("join Eli", "op Eli");
        String before = says("Eli", "Eli /atlasadmin");
        assertTrue(before.contains("Please login or register first!"));
        assertFalse(before.contains("inventory:"));
    }

    @Test
    void reloadReadsTheChangedConfig() throws Exception {
        // The default config answers with the listing-disabled message.
        assertTrue(says("Mia", "Mia /atlasadmin tokens").contains("Token listing disabled. Enable debug.show-2fa-tokens."));
        File file = new File(DATA, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The file on disk is changed directly, so only a reload can make the plugin see the new
        // value.
        config.set("debug.show-2fa-tokens", true);
        config.save(file);
        assertTrue(says("Mia", "Mia /atlasadmin reload").contains("Config reloaded!"));
        // With listing enabled, the reply changes to the 2FA state instead.
        assertTrue(says("Mia", "Mia /atlasadmin tokens").contains("Discord 2FA not enabled."));
    }
}
