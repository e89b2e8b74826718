/*
 * Runs the plugin against a MySQL server, both as its own player store and as an AuthMe migration
 * source found through AuthMe's config.yml. start() first connects without selecting a database,
 * recreates the two test databases and fills authme_source with two hashed players. If that
 * connection fails, the assumption skips the whole class before any server starts. The host, port
 * and account come from system properties with local defaults, and connect() builds the JDBC URL
 * from them.
 */
package com.qualevel.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plugin's own store on MySQL, and a MySQL migration source. The server's address and account
 * come from the settings mysql.host, mysql.port, mysql.user and mysql.password (defaults: the
 * MariaDB server that .ci/run starts); without a server answering, these tests are skipped.
 */
class MySQLTest extends PluginTestBase {

    static final String HOST = System.getProperty("mysql.host", "127.0.0.1");
    static final int PORT = Integer.getInteger("mysql.port", 3306);
    static final String USER = System.getProperty("mysql.user", "atlas");
    static final String PASSWORD = System.getProperty("mysql.password", "atlas");

    @BeforeAll
    static void start() throws Exception {
        // An empty database name lets this connection drop and create databases.
        try (Connection connection = connect(""); Statement stmt = connection.createStatement()) {
            for (String db : new String[] {"atlasauth_test", "authme_source"}) {
                // Dropping before creating gives each run empty databases whatever an earlier run
                // left behind.
                stmt.execute("DROP DATABASE IF EXISTS " + db);
                stmt.execute("CREATE DATABASE " + db);
            }
            stmt.execute("CREATE TABLE authme_source.authme (id INT AUTO_INCREMENT PRIMARY KEY, username VARCHAR(255), "
                    + "realname VARCHAR(255), password VARCHAR(255), ip VARCHAR(40), email VARCHAR(255))");
            stmt.execute("INSERT INTO authme_source.authme (username, realname, password, ip, email) VALUES "
                    + "('bob', 'Bob', '" + hex("SHA-256", "bobPass99") + "', '10.0.0.2', 'bob@example.com'), "
                    + "('carol', 'Carol', '" + hex("SHA-256", "carolPass99") + "', '10.0.0.3', 'carol@example.com')");
        } catch (SQLException e) {
            // A failed assumption marks the tests as skipped rather than failed.
            assumeTrue(false, "No MySQL server at " + HOST + ":" + PORT + ": " + e.getMessage());
        }
        // These settings point the plugin's own store at atlasauth_test instead of a SQLite file.
        startServer(Map.of("database.type", "MySQL", "database.host", HOST, "database.port", PORT,
                "database.database", "atlasauth_test", "database.username", USER, "database.password", PASSWORD));
    }

    @Test
    void registersAndLogsInOnMySQL() {
        // No SQLite file is reported while the store is MySQL.
        assertNull(plugin.getDatabaseManager().getSQLiteDatabaseFile());
        register("Dave", "davePass77");
        // Logging out and back in proves the hash was stored in and read back from MySQL.
        run("Dave /logout", "Dave /login davePass77");
        assertTrue(got("Dave", "Login successful!"));
        assertTrue(loggedIn("Dave"));
    }

    @Test
    void detectsMigratesAndRollsBackAMySQLSource() throws Exception {
        // Writes an AuthMe config that points at the MySQL source, which is how detection finds it
        // here.
        YamlConfiguration source = new YamlConfiguration();
        source.set("database.type", "mysql");
        source.set("database.host", HOST);
        source.set("database.port", PORT);
        source.set("database.database", "authme_source");
        source.set("database.username", USER);
        source.set("database.password", PASSWORD);
        source.save(new File("plugins/AuthMe/config.yml"));
        register("Admin", "adminPass77");
        run("op Admin", "Admin /atlasadmin detect");
        assertTrue(got("Admin", "AuthMe found! (2 players)"));

        run("Admin /atlasadmin migrate preview authme", "Admin /atlasadmin migrate confirm");
        assertTrue(got("Admin", "Migrated: 2 Skipped: 0 Failed: 0"));
        run("join Bob", "Bob /login bobPass99");
        assertTrue(loggedIn("Bob"));

        run("Admin /atlasadmin migrate rollback");
        // The reply reports 2 removed migrated players, so this rollback went by the manifest's
        // UUID list.
        assertTrue(got("Admin", "Removed migrated players: 2"));
        assertFalse(plugin.getDatabaseManager().isPlayerRegisteredByUsername("carol"));
        // The manifest records that only a manifest rollback is available for this run.
        assertTrue(Files.readString(new File(DATA, "migration_backups/rollback-latest.manifest").toPath())
                .contains("backup=Manifest rollback only"));
    }

    /**
     * Disables SSL and allows public key retrieval so that a local server without TLS accepts the
     * password login.
     */
    static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + database
                + "?useSSL=false&allowPublicKeyRetrieval=true", USER, PASSWORD);
    }
}
