/*
 * Checks the plugin as a whole on one server started with debug logging, a cleanup interval of 1
 * and a session duration of 10. It covers the database and command registration, the repeating
 * cleanup task, the redacting log files, the language file and reload, and the static instance
 * other plugins use. count searches the server's whole output, which only grows, so tests compare
 * counts before and after their own actions.
 */
package com.qualevel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Start and stop, log files, the language file, the calls other plugins make and the scheduled
 * tasks. The stop test ends the server, so it runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJobsTest extends PluginTestBase {

    @BeforeAll
    static void start() throws Exception {
        // The plugin never closes its log file handlers when it is disabled (see the report), and
        // the JVM keeps them from the servers other test classes started, so a new start would
        // write to "<name>.1". Closing them gives this start the files of a first start.
        for (String name : List.of("AtlasAuthPro-Sanitized", "AtlasAuthPro-Security")) {
            Logger logger = Logger.getLogger(name);
            for (Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
                handler.close();
            }
        }
        // These three keys go into config.yml before the plugin loads; the stop test later
        // restarts with none to check the defaults.
        startServer(Map.of("logging.debug", true, "performance.cleanup-interval", 1, "security.session-duration", 10));
    }

    /**
     * Counts the output lines that contain the text, over the server's whole lifetime.
     */
    static long count(String text) {
        return server.output().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void startOpensItsDatabaseAndRegistersCommandsAndListeners() throws Exception {
        File db = new File(DATA, "atlasauth.db");
        assertTrue(db.isFile());
        // The manager reports the same file; both are compared as absolute paths because DATA is
        // relative.
        assertEquals(db.getAbsoluteFile(), plugin.getDatabaseManager().getSQLiteDatabaseFile().getAbsoluteFile());
        assertFalse(plugin.getDatabaseManager().getConnection().isClosed());

        // Console output accumulates, so the check counts only the lines the loop adds.
        long before = count("[console] This command can only be used by players!");
        for (String label : List.of("login", "l", "register", "reg", "logout", "changepassword", "cp", "resetpassword",
                "auth", "pin", "registerpin")) {
            // Each of the 11 labels and aliases, run from the console, answers with the
            // player-only message.
            run("/" + label);
        }
        assertEquals(before + 11, count("[console] This command can only be used by players!"));

        // A player joining and moving shows that the join and move listeners are active.
        run("join Stan", "move Stan");
        assertTrue(got("Stan", "title: ATLAS AUTH | ⚠ Please register"));
        assertTrue(got("Stan", "move refused"));
    }

    @Test
    void scheduledTasksRunOnTheirIntervals() throws Exception {
        long before = count("Session cleanup task running...");
        // Two more runs of the cleanup task must appear within 8 s, with no exception or cleanup
        // failure logged.
        assertTrue(PlayerJobsTest.waitFor(() -> count("Session cleanup task running...") >= before + 2, 8000));
        assertEquals(0, count("Exception in"));
        assertEquals(0, count("Session cleanup failed"));
    }

    @Test
    void logsGoToTheDailyAndSecurityFilesWithSecretsRedacted() throws Exception {
        register("Logan", "loganPass1");
        // The info line carries an IP, an email and a /login argument; the security line carries a
        // password after "password:" and a code=.
        plugin.getPluginLogger().info("Logan from 10.1.2.3, mail logan@example.com, typed /login hunter22");
        plugin.getPluginLogger().security("Logan reset password: hunter22 with code=123456");

        // The daily log is named after today's date in ISO form, as LocalDate.toString gives it.
        String daily = Files.readString(new File(DATA, "logs/AtlasAuth_" + LocalDate.now() + ".log").toPath());
        assertTrue(daily.contains("AUTH_EVENT: Logan - Type: REGISTER - Status: SUCCESS"), daily);
        assertTrue(daily.contains("Logan from [IP-REDACTED], mail [EMAIL-REDACTED], typed /login ****"));
        String security = Files.readString(new File(DATA, "logs/security.log").toPath());
        assertTrue(security.contains("Player registered: Logan"), security);
        // In the security log both the password and the code become [REDACTED], and the colon
        // after password turns into =.
        assertTrue(security.contains("Logan reset password=[REDACTED] with code=[REDACTED]"));
        // None of the four secrets may appear in either file.
        for (String secret : List.of("hunter22", "10.1.2.3", "logan@example.com", "123456")) {
            assertFalse(daily.contains(secret) || security.contains(secret), secret);
        }
    }

    @Test
    void languageFileGivesMessagesWithPlaceholdersAndReloads() throws Exception {
        File lang = new File(DATA, "lang/en_US.yml");
        assertTrue(lang.isFile());
        // Colour codes come back as §, the player placeholder is filled from the map, and a
        // missing key returns the key itself.
        assertEquals("§cPlease login or register first!", plugin.getLangManager().getMessage("not-logged-in"));
        assertEquals("§aLogin successful! Welcome back, Zed!",
                plugin.getLangManager().getMessage("login-success", Map.of("player", "Zed")));
        assertEquals("no-such-key", plugin.getLangManager().getMessage("no-such-key"));

        // The message is changed on disk with an & colour code, so the reload must read the edited
        // file.
        YamlConfiguration edited = YamlConfiguration.loadConfiguration(lang);
        edited.set("not-logged-in", "&cLog in first, please!");
        edited.save(lang);
        server.callSync(() -> {
            plugin.reloadPlugin();
            return null;
        });
        run("join Lara", "move Lara");
        // The new text reaches a locked player, with the colour code absent from the received
        // line.
        assertTrue(got("Lara", "chat: Log in first, please!"));
    }

    @Test
    void otherPluginsReachTheInstanceAndItsManagers() {
        // getInstance returns the running plugin; this is how other plugins reach it.
        assertSame(plugin, AtlasAuthPro.getInstance());
        assertTrue(AtlasAuthPro.getInstance().isPluginEnabled());
        register("Pubb", "pubbPass1");
        UUID uuid = server.player("Pubb").getUniqueId();
        assertTrue(AtlasAuthPro.getInstance().getAuthManager().isLoggedIn(uuid));
        assertTrue(AtlasAuthPro.getInstance().getDatabaseManager().isPlayerRegistered(uuid));
        run("Pubb /logout");
        assertFalse(AtlasAuthPro.getInstance().getAuthManager().isLoggedIn(uuid));
        // After logout the player is frozen again, as PlayerManager reports.
        assertTrue(AtlasAuthPro.getInstance().getPlayerManager().isFrozen(uuid));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopClosesTheDatabaseAndLogsPlayersOutAndAFirstStartWritesTheConfig() throws Exception {
        register("Stella", "stellaPass1");
        // The connection is kept so that it can be checked after the stop.
        Connection connection = plugin.getDatabaseManager().getConnection();
        server.stop();
        assertTrue(connection.isClosed());
        // Stopping logs each player out with the usual message and clears the static instance.
        assertFalse(loggedIn("Stella"));
        assertTrue(got("Stella", "You have been logged out."));
        assertNull(AtlasAuthPro.getInstance());

        // startServer deletes the plugins folder and writes no config for empty settings.
        // config.yml therefore now comes from the plugin's defaults: SQLite and a cleanup interval
        // of 300 instead of the 1 set at class start.
        startServer(Map.of());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(DATA, "config.yml"));
        assertEquals("SQLite", config.getString("database.type"));
        assertEquals(300, config.getInt("performance.cleanup-interval"));
    }
}
