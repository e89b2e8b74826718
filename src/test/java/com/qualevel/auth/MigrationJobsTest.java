/*
 * Drives the admin migration commands end to end against SQLite source databases written under the
 * plugins folder: detection, preview and confirm, forced starts, rollback, cancel and the security
 * audit, plus the order and thread of the migration events. One server, started once in start(),
 * serves every test here, and the operator Ada issues the commands and reads the replies.
 * Registered players and the migration_backups folder therefore carry over from one test to the
 * next. A test that depends on a clean state resets it first, as the rollback test does by
 * deleting the backup folder. Results are checked through the database manager, the report files
 * and the rollback manifest.
 */
package com.qualevel.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.qualevel.auth.events.MigrationCompleteEvent;
import com.qualevel.auth.events.PlayerFailedEvent;
import com.qualevel.auth.events.PlayerMigrationEvent;
import com.qualevel.auth.events.PlayerSkippedEvent;
import com.qualevel.auth.events.PostMigrationEvent;
import com.qualevel.auth.events.PreMigrationEvent;

/**
 * /atlasadmin detect, migrate, rollback, cancel and security audit, with SQLite sources, and the
 * migration events.
 */
class MigrationJobsTest extends AdminTestBase {

    /**
     * Relative path of the AuthMe SQLite source that most tests write to, so each of their source
     * calls targets this same file.
     */
    static final String AUTHME = "plugins/AuthMe/authme.db";

    /**
     * Started once with no extra settings; Ada is registered and made operator so that every
     * /atlasadmin command below is allowed.
     */
    @BeforeAll
    static void start() throws Exception {
        startServer(Map.of());
        register("Ada", "adaPass11");
        run("op Ada");
    }

    /**
     * Builds the name-based (version 3) UUID of the bytes of "OfflinePlayer:" plus the name.
     * Migrated rows that have no uuid column are expected to get this id, and the manifest and
     * event assertions compare against it.
     */
    static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    /**
     * Looks players up by username, because the migrated rows in these tests mostly carry only a
     * name.
     */
    static boolean registered(String name) {
        return plugin.getDatabaseManager().isPlayerRegisteredByUsername(name);
    }

    @Test
    void detectReportsEachSourceAndItsPlayerCount() throws Exception {
        // Three AuthMe rows give the expected count of 3; the extra email column is filled with
        // null.
        source(AUTHME, "authme", COLUMNS + ", email TEXT", new Object[] {"a1", hex("SHA-256", "x"), null},
                new Object[] {"a2", hex("SHA-256", "y"), null}, new Object[] {"a3", hex("SHA-256", "z"), null});
        // LoginSecurity uses its own table and column layout, keyed by uuid and last_name, and
        // must still be counted as 2 players.
        source("plugins/LoginSecurity/LoginSecurity.db", "ls_players", "uuid TEXT, last_name TEXT, password TEXT",
                new Object[] {UUID.randomUUID().toString(), "l1", "$2a$10$abcdefghijklmnopqrstuv"},
                new Object[] {UUID.randomUUID().toString(), "l2", "$2a$10$abcdefghijklmnopqrstuv"});
        // Not sources: an empty file, and a database without an auth table
        new File("plugins/nLogin").mkdirs();
        // A zero-byte file in the nLogin folder must be reported as not found rather than break
        // detection.
        Files.createFile(new File("plugins/nLogin/nlogin.db").toPath());
        // OpenLogin's database exists but holds only a settings table, so it too must be reported
        // as not found.
        source("plugins/OpenLogin/settings.db", "settings", "key TEXT, value TEXT", new Object[] {"a", "b"});

        String said = says("Ada", "Ada /atlasadmin detect");
        assertTrue(said.contains("nLogin not found"));
        assertTrue(said.contains("OpenLogin not found"));
        assertTrue(said.contains("AuthMe found! (3 players)"));
        assertTrue(said.contains("LoginSecurity found! (2 players)"));
    }

    @Test
    void previewThenConfirmMigratesAndPlayersLogInWithOldPasswords() throws Exception {
        // Seven rows: four with supported hashes (SHA-256, SHA-512, MD5 and a cost-4 BCrypt), one
        // whose name duplicates the registered Ada, one with a null name and one plaintext
        // password.
        source(AUTHME, "authme", COLUMNS,
                new Object[] {"bob", hex("SHA-256", "bobPass99")},
                new Object[] {"cat", hex("SHA-512", "catPass99")},
                new Object[] {"dan", hex("MD5", "danPass99")},
                new Object[] {"eve", BCrypt.withDefaults().hashToString(4, "evePass99".toCharArray())},
                new Object[] {"ada", hex("SHA-256", "other")},
                new Object[] {null, hex("SHA-256", "nobody")},
                new Object[] {"pat", "patPass99"});

        // dryrun is answered with a pointer to preview, and the preview figures are still shown: 7
        // found, 5 to migrate, and 2 skipped (the duplicate ada and the null name).
        String preview = says("Ada", "Ada /atlasadmin migrate dryrun authme");
        assertTrue(preview.contains("Use /atlasadmin migrate preview [source] for a no-change preview."));
        assertTrue(preview.contains("Table: authme"));
        assertTrue(preview.contains("Players Found: 7"));
        assertTrue(preview.contains("Will Migrate: 5"));
        assertTrue(preview.contains("Will Skip: 2"));
        assertTrue(preview.contains("Duplicate Players: 1"));
        assertTrue(preview.contains("Invalid Identifiers: 1"));
        assertFalse(registered("bob"));
        // A start naming a different source than the one previewed is refused, and nothing is
        // written.
        assertTrue(says("Ada", "Ada /atlasadmin migrate start loginsecurity")
                .contains("Preview source does not match requested source. Run preview again."));
        assertFalse(registered("bob"));

        run("Ada /atlasadmin migrate preview authme");
        // Counting Ada's messages first lets the assertions below look only at the replies to the
        // two confirms.
        int before = received("Ada").size();
        // a second confirm right after the first is refused
        server.runOnMain("Ada /atlasadmin migrate confirm");
        run("Ada /atlasadmin migrate confirm");
        String done = String.join("\n", received("Ada").subList(before, received("Ada").size()));
        assertTrue(done.contains("Migration is already in progress!"));
        assertTrue(done.contains("7 / 7"));
        // 4 + 2 + 1 = 7: the four hashed players migrate, the duplicate and the null-name rows are
        // skipped, and pat, which preview counted as migrating, fails on its plaintext password.
        assertTrue(done.contains("Migrated: 4 Skipped: 2 Failed: 1"));

        String report = read("migration-report.txt");
        assertTrue(report.contains("Source Plugin: AuthMe"));
        assertTrue(report.contains("Players Migrated: 4"));
        assertTrue(report.contains("Duplicates: 1"));
        assertTrue(report.contains("Final Status: Complete"));
        assertTrue(report.contains("Unsupported password hash for pat"));
        assertTrue(read("duplicates.txt").contains("Duplicate Username: ada"));
        // The manifest names the pre-migration backup on a backup= line and lists the migrated
        // UUIDs, in source order, after a line reading uuids=.
        List<String> manifest = Files.readAllLines(new File(DATA, "migration_backups/rollback-latest.manifest").toPath());
        assertTrue(manifest.contains("source=AuthMe"));
        assertTrue(manifest.contains("status=Complete"));
        assertEquals(List.of(offline("bob").toString(), offline("cat").toString(), offline("dan").toString(),
                offline("eve").toString()), manifest.subList(manifest.indexOf("uuids=") + 1, manifest.size()));
        // substring(7) strips the seven characters of "backup=".
        String backup = manifest.stream().filter(l -> l.startsWith("backup=")).findFirst().orElseThrow().substring(7);
        assertTrue(backup.endsWith("_atlasauth.db") && new File(backup).isFile());
        // Takes the first manifest line past its first 13 characters as an id and expects a copy
        // of the manifest under that id beside rollback-latest.
        assertTrue(new File(DATA, "migration_backups/rollback-" + manifest.get(0).substring(13) + ".manifest").isFile());

        // Each migrated player logs in with the old password, so the SHA-256, SHA-512, MD5 and
        // BCrypt hashes must all verify after migration.
        for (String name : new String[] {"Bob", "Cat", "Dan", "Eve"}) {
            run("join " + name, name + " /login " + name.toLowerCase() + "Pass99");
            assertTrue(loggedIn(name), name);
        }
        // pat failed to migrate, so the login with its old plaintext password must not succeed.
        run("join Pat", "Pat /login patPass99");
        assertFalse(loggedIn("Pat"));
    }

    @Test
    void rollbackRestoresTheBackupTakenBeforeTheMigration() throws Exception {
        // Deleting migration_backups first makes the no-manifest reply independent of earlier
        // tests.
        deleteTree(new File(DATA, "migration_backups"));
        assertTrue(says("Ada", "Ada /atlasadmin migrate rollback").contains("No rollback manifest found."));

        source(AUTHME, "authme", COLUMNS, new Object[] {"rob", hex("SHA-256", "robPass99")},
                new Object[] {"roz", hex("SHA-256", "rozPass99")});
        // before is the number of players stored before this run; the backup and the restore must
        // both match it.
        int before = plugin.getDatabaseManager().getTotalPlayers();
        // --force starts without a preview, and no source is named here.
        assertTrue(says("Ada", "Ada /atlasadmin migrate start --force").contains("Migrated: 2 Skipped: 0 Failed: 0"));
        assertTrue(registered("rob") && registered("roz"));
        // The backup path is the text after backup= up to the end of that line.
        String backup = read("migration_backups/rollback-latest.manifest").split("backup=")[1].split("\\R")[0];
        // The backup is a SQLite copy taken before the migration, so its players table holds only
        // the earlier count.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + backup);
                ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM players")) {
            assertEquals(before, rs.getInt(1));
        }

        // Restoring the backup drops rob and roz while keeping Ada and the earlier total.
        assertTrue(says("Ada", "Ada /atlasadmin migrate rollback").contains("Rollback complete. Backup restored"));
        assertFalse(registered("rob") || registered("roz"));
        assertEquals(before, plugin.getDatabaseManager().getTotalPlayers());
        assertTrue(registered("Ada"));

        // without its backup file, the rollback removes the migrated players
        run("Ada /atlasadmin migrate start --force");
        // Deleting the backup file leaves the rollback only the manifest, so it removes the listed
        // UUIDs instead, and the reply counts both players.
        new File(read("migration_backups/rollback-latest.manifest").split("backup=")[1].split("\\R")[0]).delete();
        assertTrue(says("Ada", "Ada /atlasadmin migrate rollback").contains("Removed migrated players: 2"));
        assertFalse(registered("rob") || registered("roz"));
    }

    @Test
    void cancelStopsARunAfterItsCurrentBatch() throws Exception {
        // With no run active, cancel is refused.
        assertTrue(says("Ada", "Ada /atlasadmin migrate cancel").contains("No migration in progress."));
        // 250 rows named c100 to c349 span three 100-row batches.
        Object[][] rows = new Object[250][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[] {"c" + (100 + i), hex("SHA-256", "pw" + i)};
        }
        source(AUTHME, "authme", COLUMNS, rows);
        // Types the cancel while the migration inserts c150, in the first batch
        Connection db = plugin.getDatabaseManager().getConnection();
        // Registers a SQL function on the plugin's own connection so that a trigger can run Java
        // code in the middle of the migration's inserts.
        org.sqlite.Function.create(db, "cancel_now", new org.sqlite.Function() {
            @Override
            protected void xFunc() {
                // Cancel goes first, then rollback, which must be refused because the cancelled
                // run has not yet finished its batch.
                for (String action : new String[] {"cancel", "rollback"}) {
                    // Each command is run on the main thread, as a typed player command would be.
                    server.callSync(() -> plugin.getCommand("atlasadmin").execute(server.player("Ada"), "atlasadmin",
                            new String[] {"migrate", action}));
                }
            }
        });
        try (Statement stmt = db.createStatement()) {
            // A TEMP trigger exists only on this connection; it fires once c150, the 51st row of
            // the first batch, is inserted.
            stmt.execute("CREATE TEMP TRIGGER cancel_at AFTER INSERT ON players WHEN NEW.username = 'c150' BEGIN SELECT cancel_now(); END");
            String said = says("Ada", "Ada /atlasadmin migrate start authme --force");
            assertTrue(said.contains("Migration cancelled!"));
            assertTrue(said.contains("Cannot rollback while migration is running."));
            // The cancel lets the current batch finish, so progress reaches 100 of 250 but never
            // 200.
            assertTrue(said.contains("100 / 250"));
            assertFalse(said.contains("200 / 250"));
        } finally {
            // The trigger is dropped even if an assertion fails, so later tests on the shared
            // connection are not cancelled.
            try (Statement stmt = db.createStatement()) {
                stmt.execute("DROP TRIGGER cancel_at");
            }
        }
        // c100 to c199, the whole first batch, are kept; c200, the first row of the second batch,
        // was never inserted.
        assertTrue(registered("c199"));
        assertFalse(registered("c200"));
        assertFalse(plugin.getMigrationManager().isMigrationInProgress());
        assertTrue(read("migration-report.txt").contains("Final Status: Cancelled"));
        assertTrue(read("migration_backups/rollback-latest.manifest").contains("status=Cancelled"));
        // A rollback after the cancel removes the kept batch but leaves earlier players such as
        // Ada.
        run("Ada /atlasadmin migrate rollback");
        assertFalse(registered("c100") || registered("c199"));
        assertTrue(registered("Ada"));
    }

    @Test
    void securityAuditListsWeakHashes() throws Exception {
        assertTrue(says("Ada", "Ada /atlasadmin security").contains("Usage: /atlasadmin security audit"));
        UUID mo = UUID.randomUUID();
        // The uuid column gives mo a known UUID, and the MD5 hash marks it as weak.
        source(AUTHME, "authme", "uuid TEXT, " + COLUMNS, new Object[] {mo.toString(), "mo", hex("MD5", "moPass99")});
        run("Ada /atlasadmin migrate start authme --force");
        assertTrue(says("Ada", "Ada /atlasadmin security audit").contains("Security audit complete. See security-audit.txt"));
        String audit = read("security-audit.txt");
        assertTrue(audit.contains("Total Players: " + plugin.getDatabaseManager().getTotalPlayers()));
        // Each weak-hash player is listed with name, UUID and algorithm.
        assertTrue(audit.contains(" - mo (" + mo + ") - MD5"));
        assertTrue(audit.contains("Duplicate Usernames: 0"));
        assertTrue(audit.contains(" - BCrypt: "));
    }

    /**
     * Filled by Recorder's handlers; the list is cleared before the events test so that it holds
     * only that run.
     */
    static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * Records each migration event as one line, and tags any line from a thread other than the
     * server's main thread, so the exact-list assertion fails if an event fires elsewhere.
     */
    public static class Recorder implements Listener {
        static void add(String what) {
            events.add(what + (server.isPrimaryThread() ? "" : " OFF THE MAIN THREAD"));
        }

        @EventHandler
        public void pre(PreMigrationEvent e) {
            add("pre " + e.getSourceType() + " " + e.getPlayersFound());
        }

        @EventHandler
        public void migrated(PlayerMigrationEvent e) {
            add("migrated " + e.getPlayerName() + " " + e.getPlayerUuid());
        }

        @EventHandler
        public void skipped(PlayerSkippedEvent e) {
            add("skipped " + e.getPlayerName() + ": " + e.getReason());
        }

        @EventHandler
        public void failed(PlayerFailedEvent e) {
            add("failed " + e.getPlayerName() + ": " + e.getReason());
        }

        @EventHandler
        public void post(PostMigrationEvent e) {
            add("post " + e.getMigrationStatus());
        }

        @EventHandler
        public void complete(MigrationCompleteEvent e) {
            add("complete " + e.getMigratedCount() + " " + e.getSkippedCount() + " " + e.getFailedCount());
        }
    }

    @Test
    void migrationEventsFireOnTheMainThread() throws Exception {
        // Registering the listener runs on the main thread; the lambda returns null only to
        // satisfy callSync.
        server.callSync(() -> {
            server.getPluginManager().registerEvents(new Recorder(), plugin);
            return null;
        });
        events.clear();
        source(AUTHME, "authme", COLUMNS, new Object[] {"gil", hex("SHA-256", "gilPass99")},
                new Object[] {"ada", hex("SHA-256", "x")}, new Object[] {"pam", "plainText"});
        run("Ada /atlasadmin migrate start authme --force");
        // Expects exactly this order: pre with the row count, one event per row in source order,
        // then post and complete with the 1, 1, 1 tally.
        assertEquals(List.of("pre AuthMe 3", "migrated gil " + offline("gil"), "skipped ada: Duplicate Username: ada",
                "failed pam: unsupported password hash", "post Complete", "complete 1 1 1"), events);
    }
}
