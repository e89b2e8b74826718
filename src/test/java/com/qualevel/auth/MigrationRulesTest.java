/*
 * Checks the rules beneath the migration commands: which SQLite file and table a source resolves
 * to, how columns are inferred when their names say nothing, how duplicate, malformed and
 * plaintext rows are counted, and that a failing batch is rolled back on its own. The last three
 * tests call MigrationSafetyManager directly in a JUnit temporary folder, covering zip backups and
 * restores, SQLite integrity checks, row validation and backup pruning. The server-backed tests
 * share one server started in start(), with Uma as the operator issuing commands. The helpers
 * database() and value() write and read a single-value table t, which tells a restored file from a
 * changed one.
 */
package com.qualevel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.qualevel.auth.utils.MigrationSafetyManager;

/**
 * The rules under the migration jobs: which source is detected, how its rows are handled, and the
 * backup safety net.
 */
class MigrationRulesTest extends AdminTestBase {


    /**
     * Uma is registered and made operator once, for every server-backed test in this class.
     */
    @BeforeAll
    static void start() throws Exception {
        startServer(Map.of());
        register("Uma", "umaPass11");
        run("op Uma");
    }

    /**
     * The preview prints the database as an absolute path, so the expected text is built the same
     * way.
     */
    static String path(String file) {
        return new File(file).getAbsolutePath();
    }

    @Test
    void detectionPrefersExactFoldersAndTheAuthTable() throws Exception {
        Object[] row = {"ann", hex("SHA-256", "annPass99")};
        // AuthMeOld contains the plugin name but is not an exact match, and the exact AuthMe
        // folder must win over it.
        source("plugins/AuthMeOld/authme.db", "authme", COLUMNS, row);
        source("plugins/AuthMe/authme.db", "authme", COLUMNS, row);
        // Scores higher, but the folder name does not match
        source("plugins/Essentials/authme.db", "authme", COLUMNS, row, row, row);
        // No exact LoginSecurity folder exists, so a folder whose name contains it, with the file
        // nested under data and ending in .sqlite3, is the only candidate.
        source("plugins/OldLoginSecurity/data/ls.sqlite3", "users", COLUMNS, row);
        File mixed = source("plugins/nLogin/nlogin.db", "users", COLUMNS + ", email TEXT",
                new Object[] {"ann", hex("SHA-256", "annPass99"), null});
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + mixed.getAbsolutePath());
                Statement stmt = c.createStatement()) {
            // The decoy tables outnumber users in rows (archive 3, player_stats 4, web_archive 3
            // copied from archive), and archive even has name and hash columns, yet the nLogin
            // preview must still pick users.
            stmt.execute("CREATE TABLE archive (name TEXT, hash TEXT)");
            stmt.execute("INSERT INTO archive VALUES ('ann', '" + hex("SHA-256", "x") + "'), ('bo', '"
                    + hex("SHA-256", "y") + "'), ('cy', '" + hex("SHA-256", "z") + "')");
            stmt.execute("CREATE TABLE player_stats (name TEXT, kills INT)");
            stmt.execute("INSERT INTO player_stats VALUES ('ann', 1), ('bo', 2), ('cy', 3), ('di', 4)");
            stmt.execute("CREATE TABLE settings (key TEXT, value TEXT)");
            stmt.execute("CREATE TABLE web_archive AS SELECT * FROM archive");
        }

        assertTrue(says("Uma", "Uma /atlasadmin migrate preview authme").contains("Database: " + path("plugins/AuthMe/authme.db")));
        String containing = says("Uma", "Uma /atlasadmin migrate preview loginsecurity");
        // A folder that only contains the plugin name is accepted when no exact folder exists.
        assertTrue(containing.contains("Database: " + path("plugins/OldLoginSecurity/data/ls.sqlite3")));
        assertTrue(containing.contains("Table: users"));
        assertTrue(says("Uma", "Uma /atlasadmin migrate preview nlogin").contains("Table: users"));
    }

    @Test
    void columnsAreInferredFromValuesWhenNamesDoNotSay() throws Exception {
        UUID ivy = UUID.randomUUID();
        UUID jon = UUID.randomUUID();
        // The columns c1 to c3 give no hint, so the roles must come from the values: a UUID
        // string, a name and 64 hex digits.
        source("plugins/AuthMe/authme.db", "data", "c1 TEXT, c2 TEXT, c3 TEXT",
                new Object[] {ivy.toString(), "Ivy", hex("SHA-256", "ivyPass99")},
                new Object[] {jon.toString(), "Jon", hex("SHA-256", "jonPass99")});
        String preview = says("Uma", "Uma /atlasadmin migrate preview authme");
        assertTrue(preview.contains("Identifier: uuid"));
        assertTrue(preview.contains("Password Format: SHA256"));
        assertTrue(preview.contains("Will Migrate: 2"));

        // confirm migrates what the preview before it resolved, with the original case of each
        // name kept.
        run("Uma /atlasadmin migrate confirm");
        assertEquals("Ivy", plugin.getDatabaseManager().getPlayerName(ivy));
        assertEquals("Jon", plugin.getDatabaseManager().getPlayerName(jon));
        // Ivy joins with the UUID from the source row, so the login proves the row was stored
        // under that id.
        run("join Ivy " + ivy, "Ivy /login ivyPass99");
        assertTrue(loggedIn("Ivy"));

        // 32 hex digits look like a UUID, but the password column keeps its role
        source("plugins/LoginSecurity/ls.db", "users", COLUMNS, new Object[] {"Kim", hex("MD5", "kimPass99")});
        assertTrue(says("Uma", "Uma /atlasadmin migrate preview loginsecurity").contains("Identifier: username"));
    }

    @Test
    void duplicatesAndBadRowsAreSkippedAndPlaintextFails() throws Exception {
        UUID uma = server.player("Uma").getUniqueId();
        UUID quin = UUID.randomUUID();
        String hash = hex("SHA-256", "somePass99");
        // Eight rows: Ulla reuses Uma's UUID, UMA differs from Uma only in case, Zed repeats Vic's
        // email in other case, one row has neither name nor uuid, Quin has an undashed UUID, Ray
        // an invalid one, and Pam a plaintext password.
        source("plugins/AuthMe/authme.db", "accounts", "uuid TEXT, username TEXT, password TEXT, email TEXT",
                new Object[] {uma.toString(), "Ulla", hash, null},
                new Object[] {UUID.randomUUID().toString(), "UMA", hash, null},
                new Object[] {UUID.randomUUID().toString(), "Vic", hash, "vic@example.com"},
                new Object[] {UUID.randomUUID().toString(), "Zed", hash, "VIC@Example.com"},
                new Object[] {null, null, hash, null},
                new Object[] {quin.toString().replace("-", ""), "Quin", hash, null},
                new Object[] {"not-a-uuid", "Ray", hash, null},
                new Object[] {UUID.randomUUID().toString(), "Pam", "plainPass99", null});

        // 3 migrate (Vic, Quin and Ray); 4 are skipped (Ulla, UMA, Zed and the empty row); Pam
        // fails.
        assertTrue(says("Uma", "Uma /atlasadmin migrate start authme --force").contains("Migrated: 3 Skipped: 4 Failed: 1"));
        // The 32-digit undashed UUID is accepted as Quin's id.
        assertTrue(plugin.getDatabaseManager().isPlayerRegistered(quin));
        // Ray's invalid uuid is replaced by the offline UUID of the name.
        assertTrue(plugin.getDatabaseManager().isPlayerRegistered(UUID.nameUUIDFromBytes("OfflinePlayer:Ray".getBytes())));
        assertTrue(plugin.getDatabaseManager().isEmailRegistered("vic@example.com"));
        for (String name : new String[] {"Ulla", "Zed", "Pam"}) {
            assertFalse(plugin.getDatabaseManager().isPlayerRegisteredByUsername(name), name);
        }
        // Uma's stored name is unchanged by the skipped Ulla and UMA rows.
        assertEquals("Uma", plugin.getDatabaseManager().getPlayerName(uma));

        String duplicates = read("duplicates.txt");
        assertTrue(duplicates.contains("Duplicate UUID: " + uma));
        assertTrue(duplicates.contains("Duplicate Username: UMA"));
        // The duplicates file redacts emails, and the lower-cased check below shows no case
        // variant leaks either.
        assertTrue(duplicates.contains("Duplicate Email: [REDACTED]"));
        assertFalse(duplicates.toLowerCase().contains("vic@example.com"));
        String report = read("migration-report.txt");
        assertTrue(report.contains("Skipped row with missing identifier or password"));
        assertTrue(report.contains("Unsupported password hash for Pam"));
    }

    @Test
    void aFailingBatchIsRolledBackAloneAndCountedFailed() throws Exception {
        // 150 rows, b100 to b249, make one full 100-row batch and a second batch of 50.
        Object[][] rows = new Object[150][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {"b" + (100 + i), hex("SHA-256", "pw" + i)};
        }
        source("plugins/AuthMe/authme.db", "authme", COLUMNS, rows);
        // b220, in the second batch, breaks a deferred foreign key: that batch's commit fails
        Connection db = plugin.getDatabaseManager().getConnection();
        try (Statement stmt = db.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = ON");
            stmt.execute("CREATE TABLE parent (id TEXT PRIMARY KEY)");
            // DEFERRABLE INITIALLY DEFERRED delays the violation until commit, so the whole second
            // batch fails at once rather than at b220.
            stmt.execute("CREATE TABLE child (id TEXT REFERENCES parent (id) DEFERRABLE INITIALLY DEFERRED)");
            stmt.execute("CREATE TRIGGER break_b220 AFTER INSERT ON players WHEN NEW.username = 'b220' "
                    + "BEGIN INSERT INTO child VALUES ('none'); END");
            String said = says("Uma", "Uma /atlasadmin migrate start authme --force");
            assertTrue(said.contains("100 / 150"));
            assertTrue(said.contains("150 / 150"));
            // Both batches report progress, and all 50 rows of the second batch count as failed.
            assertTrue(said.contains("Failed: 50"));
        } finally {
            try (Statement stmt = db.createStatement()) {
                stmt.execute("DROP TRIGGER break_b220");
                stmt.execute("PRAGMA foreign_keys = OFF");
            }
        }
        assertTrue(plugin.getDatabaseManager().isPlayerRegisteredByUsername("b100"));
        assertTrue(plugin.getDatabaseManager().isPlayerRegisteredByUsername("b199"));
        // b200 was inserted before b220 in the same batch, so it must be rolled back with it.
        assertFalse(plugin.getDatabaseManager().isPlayerRegisteredByUsername("b200"));
        assertFalse(plugin.getDatabaseManager().isPlayerRegisteredByUsername("b249"));
        assertTrue(read("migration-report.txt").contains("Batch starting at row 100 failed"));
    }

    /**
     * Creates the file if needed and replaces table t's contents with a single value; calling it
     * again on the same file stands in for a later change to that database.
     */
    static File database(File dir, String name, String value) throws Exception {
        File file = new File(dir, name);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
                Statement stmt = c.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS t (v TEXT)");
            stmt.execute("DELETE FROM t");
            stmt.execute("INSERT INTO t VALUES ('" + value + "')");
        }
        return file;
    }

    /**
     * Reads v from the first row of t, the one value that database() leaves there.
     */
    static String value(File file) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
                ResultSet rs = c.createStatement().executeQuery("SELECT v FROM t")) {
            return rs.getString(1);
        }
    }

    @Test
    void safetyManagerBacksUpChecksAndRestores(@TempDir File dir) throws Exception {
        File backups = new File(dir, "backups");
        MigrationSafetyManager safety = new MigrationSafetyManager(Logger.getAnonymousLogger(), backups);
        File db = database(dir, "a.db", "before");

        // The backup is a zip named after the database file, followed by an 8-digit and a 6-digit
        // stamp.
        String zip = safety.createDatabaseBackup(db);
        assertTrue(new File(zip).getName().matches("backup_a\\.db_\\d{8}_\\d{6}\\.zip"));
        // The returned path is absolute and inside the backup folder given to the constructor.
        assertEquals(new File(backups, new File(zip).getName()).getAbsolutePath(), zip);
        assertEquals(zip, safety.getCurrentBackupFile());
        // A missing file and a zero-byte file both yield null rather than an empty zip.
        assertNull(safety.createDatabaseBackup(new File(dir, "missing.db")));
        assertTrue(new File(dir, "empty.db").createNewFile());
        assertNull(safety.createDatabaseBackup(new File(dir, "empty.db")));

        // Changes a.db after the backup so that the restore below is visible as "before" again.
        database(dir, "a.db", "after");
        assertTrue(safety.rollbackMigration(db, zip));
        assertEquals("before", value(db));
        // A null path, a zip that does not exist, and a zip of a different database all return
        // false; b.db keeps its own value.
        assertFalse(safety.rollbackMigration(db, null));
        assertFalse(safety.rollbackMigration(db, new File(dir, "none.zip").getPath()));
        assertFalse(safety.rollbackMigration(database(dir, "b.db", "b"), zip), "the zip holds a.db only");
        assertEquals("b", value(new File(dir, "b.db")));

        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
            assertTrue(safety.verifyDatabaseIntegrity(c));
            // 2000 rows make the file span several pages, so the overwrite below lands inside the
            // database's data.
            c.createStatement().execute("CREATE TABLE big (v TEXT)");
            c.createStatement().execute("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 2000) "
                    + "INSERT INTO big SELECT printf('row %d', i) FROM n");
        }
        // Zeroes 8192 bytes from offset 12288, the fourth and fifth pages at SQLite's default
        // 4096-byte page size, which the integrity check must then report.
        try (RandomAccessFile file = new RandomAccessFile(db, "rw")) {
            file.seek(4096 * 3);
            file.write(new byte[4096 * 2], 0, 4096 * 2);
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath())) {
            assertFalse(safety.verifyDatabaseIntegrity(c));
        }
    }

    @Test
    void safetyManagerValidatesMigratedRows(@TempDir File dir) {
        MigrationSafetyManager safety = new MigrationSafetyManager(Logger.getAnonymousLogger(), dir);
        String uuid = UUID.randomUUID().toString();
        // "$2a$10$" plus 53 characters gives the 60-character length of a BCrypt string.
        String bcrypt = "$2a$10$" + "a".repeat(53);
        assertTrue(safety.validateMigrationData(Map.of("uuid", uuid, "password_hash", bcrypt)));
        // 32 repetitions of "ab" give 64 hex digits, the length of a SHA-256 hex digest.
        assertTrue(safety.validateMigrationData(Map.of("uuid", uuid, "password_hash", "ab".repeat(32))));

        assertFalse(safety.validateMigrationData(null));
        assertFalse(safety.validateMigrationData(Map.of()));
        assertFalse(safety.validateMigrationData(Map.of("uuid", "not-a-uuid", "password_hash", bcrypt)));
        assertFalse(safety.validateMigrationData(Map.of("password_hash", bcrypt)));
        // Map.of rejects null values, so a HashMap is used to hold a null password_hash.
        Map<String, Object> noHash = new HashMap<>(Map.of("uuid", uuid));
        noHash.put("password_hash", null);
        assertFalse(safety.validateMigrationData(noHash));
        assertFalse(safety.validateMigrationData(Map.of("uuid", uuid, "password_hash", "   ")));
        // "short123" is neither BCrypt-shaped nor a full-length hex digest, so it is refused.
        assertFalse(safety.validateMigrationData(Map.of("uuid", uuid, "password_hash", "short123")));
    }

    @Test
    void safetyManagerListsBackupsNewestFirstAndPrunesTheOldest(@TempDir File dir) throws Exception {
        File backups = new File(dir, "backups");
        MigrationSafetyManager safety = new MigrationSafetyManager(Logger.getAnonymousLogger(), backups);
        File older = new File(safety.createDatabaseBackup(database(dir, "a.db", "a")));
        File newer = new File(safety.createDatabaseBackup(database(dir, "b.db", "b")));
        // A file in the backup folder that is not a zip backup must be neither listed nor deleted.
        File notes = new File(backups, "notes.txt");
        Files.writeString(notes.toPath(), "not a backup");
        // Setting the modification times explicitly makes the order independent of how quickly the
        // two backups were created.
        assertTrue(older.setLastModified(1_000_000_000_000L));
        assertTrue(newer.setLastModified(1_100_000_000_000L));

        assertEquals(List.of(newer, older), safety.listAvailableBackups());
        // Keeping 1 backup deletes the older zip, while notes.txt stays.
        safety.cleanOldBackups(1);
        assertEquals(List.of(newer), safety.listAvailableBackups());
        assertFalse(older.exists());
        assertTrue(notes.isFile());
    }
}
