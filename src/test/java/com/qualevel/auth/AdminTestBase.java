package com.qualevel.auth;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;

/**
 * Admin tests: a player's new lines, and source databases for migrations: SQLite files under plugins/<folder>/, removed after each
 * test so that every test sees only its own sources.
 */
abstract class AdminTestBase extends PluginTestBase {

    static final String COLUMNS = "username TEXT, password TEXT";

    /**
     * Creates the SQLite file (relative to the server folder) with one table and its rows.
     */
    static File source(String path, String table, String columns, Object[]... rows) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
                Statement stmt = c.createStatement()) {
            stmt.execute("CREATE TABLE " + table + " (" + columns + ")");
            if (rows.length > 0) {
                String marks = "?" + ",?".repeat(rows[0].length - 1);
                c.setAutoCommit(false);
                try (PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
                    for (Object[] row : rows) {
                        for (int i = 0; i < row.length; i++) {
                            insert.setObject(i + 1, row[i]);
                        }
                        insert.executeUpdate();
                    }
                }
                c.commit();
            }
        }
        return file;
    }

    static String read(String pathInDataFolder) throws IOException {
        return Files.readString(new File(DATA, pathInDataFolder).toPath());
    }

    /**
     * The player's lines from this call on, after running the lines.
     */
    static String says(String player, String... lines) {
        int before = received(player).size();
        run(lines);
        return String.join("\n", received(player).subList(before, received(player).size()));
    }

    @AfterEach
    void removeSources() throws IOException {
        File[] folders = new File("plugins").listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            if (!folder.getName().equals(DATA.getName())) {
                deleteTree(folder);
            }
        }
    }
}
