package com.qualevel.auth;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;

import standin.StandInServer;

/**
 * Starts the plugin on the stand-in server, in the tests' working folder (target/server), as the
 * server loads it. Players and the console type lines as at the server's console.
 */
public abstract class PluginTestBase {

    protected static final File DATA = new File("plugins/AtlasAuthPro");
    protected static StandInServer server;
    protected static AtlasAuthPro plugin;

    /**
     * Starts a fresh server with an empty plugins folder; settings are written to config.yml
     * first (the plugin's defaults fill the rest).
     */
    protected static void startServer(Map<String, Object> settings) throws IOException {
        deleteTree(new File("plugins"));
        if (!settings.isEmpty()) {
            YamlConfiguration config = new YamlConfiguration();
            settings.forEach(config::set);
            DATA.mkdirs();
            config.save(new File(DATA, "config.yml"));
        }
        server = StandInServer.start(new File("."));
        plugin = (AtlasAuthPro) server.loadPluginFromClasspath();
        server.enablePlugins();
        server.awaitIdle();
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    protected static void run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
    }

    protected static List<String> received(String player) {
        return server.received(player);
    }

    /**
     * Whether any line the player received contains the text.
     */
    protected static boolean got(String player, String text) {
        return received(player).stream().anyMatch(line -> line.contains(text));
    }

    protected static void register(String player, String password) {
        run("join " + player, player + " /register " + password + " " + password);
    }

    protected static boolean loggedIn(String player) {
        return plugin.getAuthManager().isLoggedIn(server.player(player).getUniqueId());
    }

    /**
     * The unsalted hex digest of the text, as legacy auth plugins store passwords.
     */
    protected static String hex(String algorithm, String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    protected static void deleteTree(File root) throws IOException {
        if (!root.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(root.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
