/*
 * Moves player accounts from one of several detected source databases into this plugin's own
 * database, and can also preview a run, cancel it, roll it back and audit the stored hashes.
 * Preview and start both probe every known source detector, keep those that detect data, and pick
 * one by key or automatically when only one is found; a start without force needs an earlier
 * preview of the same source. A run happens on one async Bukkit task: it copies the target
 * database file, reads the source in pages of BATCH_SIZE rows, commits each page on its own, then
 * writes a duplicates report, a rollback manifest and a migration report. The per-run counters,
 * lists and status strings are shared instance state, reset at each start and read by the reports
 * and getters. Rollback reads the latest manifest and either restores the copied file or deletes
 * the UUIDs it lists.
 */
package com.qualevel.auth.migration;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.database.DatabaseManager;
import com.qualevel.auth.events.MigrationCompleteEvent;
import com.qualevel.auth.events.PlayerFailedEvent;
import com.qualevel.auth.events.PlayerMigrationEvent;
import com.qualevel.auth.events.PlayerSkippedEvent;
import com.qualevel.auth.events.PostMigrationEvent;
import com.qualevel.auth.events.PreMigrationEvent;
import com.qualevel.auth.utils.Logger;
import com.qualevel.auth.utils.PasswordUtils;
import com.qualevel.auth.utils.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitTask;

public class MigrationManager {

    /**
     * Page size for reading source rows, for the preview and audit loops, and the divisor in the
     * preview's time estimate.
     */
    private static final int BATCH_SIZE = 100;

    private final AtlasAuthPro plugin;
    private final DatabaseManager databaseManager;
    private final Logger logger;
    /**
     * Holds the selected source's detector only while a run is active; it is cleared at the end of
     * the run, after the report has read its path and type.
     */
    private DatabaseDetector detector;

    private String sourceType = "N/A";
    private String sourceKey = "auto";
    /**
     * Key of the last source shown by a preview. A start without force must match it, and confirm
     * reuses it as the requested source.
     */
    private String pendingPreviewSourceKey;
    /**
     * Written by both the command thread and async tasks, so it is volatile. Preview and rollback
     * refuse while it is set, and a start refuses a second run.
     */
    private volatile boolean migrationInProgress;
    private int migratedCount;
    private int failedCount;
    private int skippedCount;
    /**
     * Counts only the duplicate skips; each one is also included in skippedCount.
     */
    private int duplicateCount;
    /**
     * Row count read from the source when the run starts; it bounds the batch loop and is the
     * total in progress messages.
     */
    private int playersFound;
    /**
     * Holds either an absolute backup path or one of the markers "Manifest rollback only", "N/A"
     * or "FAILED" from backupAtlasDatabase, and is copied into the manifest for rollback.
     */
    private String backupPath = "N/A";
    private String rollbackManifestPath = "N/A";
    /**
     * Summaries built with mergeType: "Unknown" or "None" until a format is seen, then that
     * format, then "Mixed" once two differ.
     */
    private String passwordType = "Unknown";
    private String pinType = "None";
    private Instant migrationStartedAt;
    private Instant migrationFinishedAt;
    private String migrationStatus = "Not Started";
    /**
     * "migration-" plus the start time in milliseconds; it names the backup and manifest files and
     * is sent in every event.
     */
    private String migrationId = "N/A";

    private final List<String> migrationErrors = new ArrayList<>();
    private final List<String> duplicateLines = new ArrayList<>();
    /**
     * UUIDs inserted in committed batches, in insertion order; this is the list the rollback
     * manifest records for deletion.
     */
    private final List<UUID> migratedUuids = new ArrayList<>();
    /**
     * Handle of the scheduled run, checked by the batch loop for cancellation and by
     * cancelMigration.
     */
    private volatile BukkitTask migrationTask;

    public MigrationManager(AtlasAuthPro plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        this.logger = plugin.getPluginLogger();
    }

    public boolean isMigrationInProgress() {
        return migrationInProgress;
    }

    /**
     * Analyses the chosen source on an async task and sends a summary without writing any player
     * data; it also records which source was previewed so a later confirm can start on it.
     */
    public void previewMigration(CommandSender sender, String requestedSource) {
        if (migrationInProgress) {
            sender.sendMessage("§cMigration is in progress.");
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<SourceCandidate> sources = detectSources();
            if (sources.isEmpty()) {
                sendSync(sender, "§cNo supported migration sources found.");
                return;
            }

            // With no key given and more than one source detected, nothing is selected and the
            // user gets the list of sources to pick from.
            SourceCandidate selected = selectSource(sources, requestedSource);
            if (selected == null) {
                sendSourceSelection(sender, sources);
                closeSources(sources);
                return;
            }

            try {
                PreviewResult preview = analyzeSource(selected.detector);
                // Set only after the analysis returns, so a preview that throws leaves the earlier
                // preview key in place.
                pendingPreviewSourceKey = selected.key;
                sendPreview(sender, selected, preview);
            } finally {
                // The detectors are closed only after sendPreview, since it still reads the path,
                // type and table from the selected detector.
                closeSources(sources);
            }
        });
    }

    /**
     * Returns true when a run was scheduled, which does not mean a source will be found. With
     * force, any key or none is passed on; without force, the key must equal the previewed one,
     * and a missing key means the previewed one. For example, preview of "authme" then start
     * "AUTH-ME" passes, because both normalize to "authme".
     */
    public boolean startMigration(CommandSender sender, String requestedSource, boolean force) {
        if (migrationInProgress) {
            sender.sendMessage("§cMigration is already in progress!");
            return false;
        }

        // Yields null for null, blank or "auto", which later means pick the only detected source.
        String normalizedRequest = normalizeSourceKey(requestedSource);
        if (!force) {
            if (pendingPreviewSourceKey == null) {
                sender.sendMessage("§cRun /atlasadmin migrate preview first, or use /atlasadmin migrate start --force.");
                return false;
            }
            if (normalizedRequest != null && !pendingPreviewSourceKey.equals(normalizedRequest)) {
                sender.sendMessage("§cPreview source does not match requested source. Run preview again.");
                return false;
            }
            normalizedRequest = pendingPreviewSourceKey;
        }
        final String finalRequestedSource = normalizedRequest;
        // Set here, before the task runs, so a second start or confirm right after this one is
        // refused
        migrationInProgress = true;
        migrationTask = plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                () -> startMigrationAsync(sender, finalRequestedSource));
        return true;
    }

    /**
     * With no preview done, the key is null and startMigration rejects it with the preview-first
     * message.
     */
    public boolean confirmMigration(CommandSender sender) {
        return startMigration(sender, pendingPreviewSourceKey, false);
    }

    /**
     * Runs on an async task. The detected sources are owned here and closed in the finally block.
     * If no single source can be selected, the user gets the source list and nothing else changes
     * but the in-progress flag, which is cleared.
     */
    private void startMigrationAsync(CommandSender sender, String requestedSource) {
        // Sources are probed again here rather than reused from the preview, so a source that
        // vanished since the preview is not selected.
        List<SourceCandidate> sources = detectSources();
        SourceCandidate selected = selectSource(sources, requestedSource);
        if (selected == null) {
            sendSourceSelection(sender, sources);
            closeSources(sources);
            migrationInProgress = false;
            return;
        }

        // All run state is reset here before any event fires, so reports and getters show only
        // this run.
        detector = selected.detector;
        sourceType = selected.displayName;
        sourceKey = selected.key;
        migrationId = "migration-" + System.currentTimeMillis();
        migrationStartedAt = Instant.now();
        migrationFinishedAt = null;
        migrationStatus = "Started";
        migrationInProgress = true;
        migratedCount = 0;
        failedCount = 0;
        skippedCount = 0;
        duplicateCount = 0;
        playersFound = detector.getPlayerCount();
        passwordType = "Unknown";
        pinType = "None";
        migrationErrors.clear();
        duplicateLines.clear();
        migratedUuids.clear();
        // Utils.callSync is used for every event, from this async thread.
        Utils.callSync(plugin, new PreMigrationEvent(migrationId, sourceType, playersFound));
        logger.security("Migration started");

        try {
            // Only "FAILED" aborts; the other markers let the run go on without a file copy. The
            // return below still runs the finally block, so reports, manifest and events are
            // produced for an aborted run too.
            backupPath = backupAtlasDatabase();
            if ("FAILED".equals(backupPath)) {
                migrationStatus = "Failed";
                sendSync(sender, "§cMigration aborted: AtlasAuthPro backup failed.");
                return;
            }

            performMigration(sender);
            // A cancelled task ends the batch loop normally, so the status is chosen here from the
            // task rather than from an exception.
            migrationStatus = migrationTask.isCancelled() ? "Cancelled" : "Complete";
            logger.security("Migration completed");
        } catch (Exception e) {
            migrationStatus = "Failed";
            migrationErrors.add("Migration failed: " + safeMessage(e));
            logger.logException("Migration failed", e);
            logger.security("Migration failed");
            sendSync(sender, "§cMigration failed. See migration-report.txt.");
        } finally {
            // The order matters: the manifest is written before the report so the report shows
            // this run's manifest path, and detector is cleared only after the report has read the
            // database path and type from it.
            migrationFinishedAt = Instant.now();
            migrationInProgress = false;
            writeDuplicatesReport();
            writeRollbackManifest();
            generateMigrationReport();
            // Events fire after the files are written, with the final status and counts.
            Utils.callSync(plugin, new PostMigrationEvent(migrationId, sourceType, migrationStatus));
            Utils.callSync(plugin, new MigrationCompleteEvent(migrationId, sourceType,
                    migratedCount, skippedCount, failedCount));
            closeSources(sources);
            detector = null;
        }
    }

    /**
     * Uses the target connection with auto-commit off so each page of rows can be committed or
     * rolled back on its own, and always puts the original auto-commit back. Exceptions thrown
     * outside a batch, such as by getConnection, reach startMigrationAsync and mark the run
     * failed.
     */
    private void performMigration(CommandSender sender) throws SQLException {
        // Maps logical names such as "name", "uuid", "password", "ip", "email" and "pin" to the
        // source's column names; a missing entry makes that value null for every row.
        Map<String, String> mapping = detector.getColumnMapping();
        Connection target = databaseManager.getConnection();
        boolean originalAutoCommit = target.getAutoCommit();
        target.setAutoCommit(false);

        sendSync(sender, "§eMigrating...");
        sendSync(sender, "§7Source: §a" + sourceType + " §7Players: §a" + playersFound);

        try {
            // The upper bound is the count read when the run started. An empty batch ends the loop
            // early if the source has fewer rows than that, and a cancelled migration task also
            // stops the loop.
            for (int offset = 0; offset < playersFound && !migrationTask.isCancelled(); offset += BATCH_SIZE) {
                // Reading uses the offset of the loop, so pages are 0-99, 100-199 and so on.
                List<Map<String, Object>> batch = detector.getPlayersBatch(BATCH_SIZE, offset);
                if (batch.isEmpty()) {
                    break;
                }

                // Each batch is its own transaction, so a failing batch is rolled back alone and
                // the batches committed before it stay. When a batch fails, every row in it is
                // added to failedCount, and the counts and UUIDs its rows added are taken back.
                int migratedBefore = migratedCount, skippedBefore = skippedCount;
                // The snapshot values let a failed batch undo only its own changes to the counters
                // and the UUID list.
                int failedBefore = failedCount, uuidsBefore = migratedUuids.size();
                try {
                    for (Map<String, Object> row : batch) {
                        migrateRow(row, mapping);
                    }
                    target.commit();
                } catch (Exception batchFailure) {
                    target.rollback();
                    migratedCount = migratedBefore;
                    skippedCount = skippedBefore;
                    migratedUuids.subList(uuidsBefore, migratedUuids.size()).clear();
                    // Every row of the failed batch counts as failed, even rows that were skipped
                    // before the failure. For example, failedBefore 3 and a batch of 100 gives
                    // failedCount 103.
                    failedCount = failedBefore + batch.size();
                    migrationErrors.add("Batch starting at row " + offset + " failed: " + safeMessage(batchFailure));
                }

                // Example: playersFound 250 and a last page of 50 at offset 200 gives "250 / 250";
                // the min keeps the count from going above the total.
                sendProgress(sender, Math.min(offset + batch.size(), playersFound), playersFound);
            }
        } finally {
            target.setAutoCommit(originalAutoCommit);
        }

        sendSync(sender, "§aMigration Complete");
        sendSync(sender, "§7Migrated: §a" + migratedCount + " §7Skipped: §e" + skippedCount + " §7Failed: §c" + failedCount);
    }

    /**
     * Decides one row's outcome: skip for a missing identifier or password, an invalid UUID or a
     * duplicate; fail for an unsupported hash or an insert that returns false or throws
     * SQLException; otherwise insert. SQLException is handled here per row, so only other
     * exceptions reach the batch handler and roll back the whole batch.
     */
    private void migrateRow(Map<String, Object> row, Map<String, String> mapping) {
        String username = cleanString(value(row, mapping.get("name")));
        // The UUID comes from the uuid column if it parses, otherwise from the username, so a row
        // with neither is skipped below.
        String uuidString = resolveUuid(row, mapping, username);
        String passwordHash = cleanString(value(row, mapping.get("password")));
        String ip = cleanString(value(row, mapping.get("ip")));
        String email = cleanString(value(row, mapping.get("email")));
        String pin = cleanString(value(row, mapping.get("pin")));

        if (uuidString == null || passwordHash == null || passwordHash.isBlank()) {
            skippedCount++;
            migrationErrors.add("Skipped row with missing identifier or password");
            Utils.callSync(plugin, new PlayerSkippedEvent(migrationId, sourceType, username, "missing identifier or password"));
            return;
        }
        // Example: UUID "01234567-89ab-cdef-0123-456789abcdef" with no name gives
        // "Migrated_01234567".
        if (username == null || username.isBlank()) {
            username = "Migrated_" + uuidString.substring(0, 8);
        }

        UUID uuid;
        try {
            uuid = UUID.fromString(uuidString);
        } catch (IllegalArgumentException e) {
            skippedCount++;
            migrationErrors.add("Skipped row with invalid UUID");
            Utils.callSync(plugin, new PlayerSkippedEvent(migrationId, sourceType, username, "invalid UUID"));
            return;
        }

        // Checks run against the target database: UUID first, then username, then email, and the
        // first match is the reason.
        String duplicateReason = duplicateReason(uuid, username, email);
        if (duplicateReason != null) {
            skippedCount++;
            duplicateCount++;
            duplicateLines.add(duplicateReason + System.lineSeparator() + "Action: Skipped" + System.lineSeparator());
            Utils.callSync(plugin, new PlayerSkippedEvent(migrationId, sourceType, username, duplicateReason));
            return;
        }

        // A hash that is present but cannot be used counts as failed, not skipped.
        String convertedPassword = convertPasswordHash(passwordHash);
        if (convertedPassword == null) {
            failedCount++;
            migrationErrors.add("Unsupported password hash for " + username);
            Utils.callSync(plugin, new PlayerFailedEvent(migrationId, sourceType, username, "unsupported password hash"));
            return;
        }

        // A PIN is protected by the database manager before insert; rows without a PIN insert
        // null.
        String convertedPin = null;
        if (pin != null && !pin.isBlank()) {
            convertedPin = databaseManager.protectMigratedPIN(pin);
            // A plaintext PIN is recorded with the label "Plaintext -> BCrypt"; any other PIN
            // format is recorded as detected.
            pinType = mergeType(pinType, detectHashType(pin).equals("Plaintext") ? "Plaintext -> BCrypt" : detectHashType(pin));
        }

        // Formats are merged only for rows that reached the insert step, so skipped and failed
        // rows do not affect the summary.
        passwordType = mergeType(passwordType, detectHashType(passwordHash));

        try {
            // Only a true result adds the UUID to migratedUuids, so the rollback manifest lists
            // only rows this run inserted.
            if (databaseManager.registerMigratedPlayer(uuid, username, convertedPassword, ip, email, convertedPin)) {
                migratedCount++;
                migratedUuids.add(uuid);
                Utils.callSync(plugin, new PlayerMigrationEvent(migrationId, sourceType, uuid, username));
            } else {
                failedCount++;
                Utils.callSync(plugin, new PlayerFailedEvent(migrationId, sourceType, username, "insert returned false"));
            }
        } catch (SQLException e) {
            failedCount++;
            migrationErrors.add("Insert failed for " + username + ": " + safeMessage(e));
            Utils.callSync(plugin, new PlayerFailedEvent(migrationId, sourceType, username, "insert failed"));
        }
    }

    /**
     * Works from rollback-latest.manifest, which each run overwrites, so only the most recent run
     * can be rolled back this way.
     */
    public void rollbackLatest(CommandSender sender) {
        if (migrationInProgress) {
            sender.sendMessage("§cCannot rollback while migration is running.");
            return;
        }

        // The file copy or delete runs off the main thread; all replies go back through sendSync.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            File manifest = latestRollbackManifest();
            if (manifest == null) {
                sendSync(sender, "§cNo rollback manifest found.");
                return;
            }

            // A manifest that names a real backup file restores the whole database file. With
            // "N/A", "Manifest rollback only", "FAILED", no backup line or a missing backup file,
            // it falls back to deleting the UUIDs listed in the manifest in one transaction.
            try {
                String backupPath = readManifestBackupPath(manifest);
                if (backupPath != null && !backupPath.isBlank()
                        && !backupPath.equals("N/A")
                        && !backupPath.equals("Manifest rollback only")
                        && restoreBackupIfPossible(manifest)) {
                    logger.security("Migration rollback restored backup from " + backupPath);
                    sendSync(sender, "§aRollback complete. Backup restored from atlas auth backup.");
                    return;
                }

                // A malformed UUID line makes readManifestUuids throw, which lands in the catch
                // below and is reported as a failed rollback with nothing deleted.
                List<UUID> uuids = readManifestUuids(manifest);
                Connection target = databaseManager.getConnection();
                boolean originalAutoCommit = target.getAutoCommit();
                target.setAutoCommit(false);
                try {
                    // The deletes share one transaction, so a failure rolls back all of them and
                    // is rethrown to the outer catch.
                    databaseManager.deletePlayersByUuid(uuids);
                    target.commit();
                } catch (SQLException e) {
                    target.rollback();
                    throw e;
                } finally {
                    target.setAutoCommit(originalAutoCommit);
                }
                logger.security("Migration rollback completed");
                sendSync(sender, "§aRollback complete. Removed migrated players: §e" + uuids.size());
            } catch (Exception e) {
                logger.logException("Rollback failed", e);
                logger.security("Migration rollback failed");
                sendSync(sender, "§cRollback failed. Check logs.");
            }
        });
    }

    /**
     * Reads every source row once to forecast the outcome, making only duplicate lookups against
     * the target. It does not check whether a hash can be converted, so rows counted as "will
     * migrate" may still fail during a real run.
     */
    private PreviewResult analyzeSource(DatabaseDetector sourceDetector) {
        PreviewResult result = new PreviewResult();
        result.playersFound = sourceDetector.getPlayerCount();
        result.identifier = sourceDetector.getIdentifierType();
        // Example: 250 players gives 250 / 100 + 1 = 3 seconds; 0 players gives 1, which is also
        // the floor.
        result.estimatedSeconds = Math.max(1, (result.playersFound / BATCH_SIZE) + 1);
        Map<String, String> mapping = sourceDetector.getColumnMapping();

        // Unlike performMigration, this loop has no early exit on an empty page; it keeps
        // requesting pages until the offset reaches the count.
        for (int offset = 0; offset < result.playersFound; offset += BATCH_SIZE) {
            for (Map<String, Object> row : sourceDetector.getPlayersBatch(BATCH_SIZE, offset)) {
                String username = cleanString(value(row, mapping.get("name")));
                String uuidString = resolveUuid(row, mapping, username);
                String email = cleanString(value(row, mapping.get("email")));
                String passwordHash = cleanString(value(row, mapping.get("password")));
                String pin = cleanString(value(row, mapping.get("pin")));

                // The format sets collect distinct labels only; PIN formats are recorded only for
                // rows that have a PIN.
                result.passwordFormats.add(detectHashType(passwordHash));
                if (pin != null) {
                    result.pinFormats.add(detectHashType(pin));
                }

                // Each row adds one to willMigrate or willSkip, so the two always sum to the rows
                // read. An unparseable or missing UUID counts as invalid; a found duplicate counts
                // as duplicate.
                try {
                    UUID uuid = uuidString == null ? null : UUID.fromString(uuidString);
                    String duplicate = uuid != null ? duplicateReason(uuid, username, email) : "invalid";
                    if (uuid == null) {
                        result.invalidIdentifierCount++;
                        result.willSkip++;
                    } else if (duplicate != null) {
                        result.duplicateCount++;
                        result.willSkip++;
                    } else {
                        result.willMigrate++;
                    }
                } catch (IllegalArgumentException e) {
                    result.invalidIdentifierCount++;
                    result.willSkip++;
                }
            }
        }

        // "None" stands in for an empty set so the preview line never prints blank.
        if (result.pinFormats.isEmpty()) result.pinFormats.add("None");
        if (result.passwordFormats.isEmpty()) result.passwordFormats.add("None");
        return result;
    }

    /**
     * Probes the detectors in a fixed order; that order sets the numbering in the source list. The
     * caller owns the returned detectors and must close them.
     */
    private List<SourceCandidate> detectSources() {
        List<SourceCandidate> sources = new ArrayList<>();
        addDetected(sources, "nlogin", "nLogin", new NLoginDetector());
        addDetected(sources, "openlogin", "OpeNLogin", new OpenLoginDetector());
        addDetected(sources, "authme", "AuthMe", new AuthMeDetector());
        addDetected(sources, "loginsecurity", "LoginSecurity", new LoginSecurityDetector());
        return sources;
    }

    /**
     * Detectors that find nothing are closed at once, so only detected ones stay open in the list.
     */
    private void addDetected(List<SourceCandidate> sources, String key, String displayName, DatabaseDetector candidate) {
        if (candidate.detect()) {
            sources.add(new SourceCandidate(key, displayName, candidate));
        } else {
            candidate.close();
        }
    }

    /**
     * Returns null when nothing is detected, when the given key matches no detected source, or
     * when no key is given and more than one source exists; callers then show the source list.
     */
    private SourceCandidate selectSource(List<SourceCandidate> sources, String requestedSource) {
        if (sources.isEmpty()) {
            return null;
        }
        String key = normalizeSourceKey(requestedSource);
        if (key != null) {
            for (SourceCandidate source : sources) {
                if (source.key.equals(key)) {
                    return source;
                }
            }
            return null;
        }
        // Automatic selection only happens with exactly one source detected.
        return sources.size() == 1 ? sources.get(0) : null;
    }

    /**
     * Lists detected sources numbered from 1 and, for each, the preview and forced start commands
     * using its key.
     */
    private void sendSourceSelection(CommandSender sender, List<SourceCandidate> sources) {
        sender.sendMessage("§3Detected Sources");
        for (int i = 0; i < sources.size(); i++) {
            sender.sendMessage("§e" + (i + 1) + ". §a" + sources.get(i).displayName);
        }
        sender.sendMessage("§7Use:");
        for (SourceCandidate source : sources) {
            sender.sendMessage("§a/atlasadmin migrate preview " + source.key);
            sender.sendMessage("§a/atlasadmin migrate start " + source.key + " --force");
        }
    }

    /**
     * Prints the result of analyzeSource with the source details; no database writes happen before
     * this is sent.
     */
    private void sendPreview(CommandSender sender, SourceCandidate source, PreviewResult preview) {
        sender.sendMessage("§3Migration Preview");
        sender.sendMessage("§7Source: §a" + source.displayName);
        sender.sendMessage("§7Database: §a" + source.detector.getDatabasePath());
        sender.sendMessage("§7Database Type: §a" + source.detector.getDatabaseType());
        sender.sendMessage("§7Table: §a" + source.detector.getTableName());
        sender.sendMessage("§7Identifier: §a" + preview.identifier);
        sender.sendMessage("§7Password Format: §a" + String.join(", ", preview.passwordFormats));
        sender.sendMessage("§7PIN Format: §a" + String.join(", ", preview.pinFormats));
        sender.sendMessage("§7Players Found: §a" + preview.playersFound);
        sender.sendMessage("§7Will Migrate: §a" + preview.willMigrate);
        sender.sendMessage("§7Will Skip: §e" + preview.willSkip);
        sender.sendMessage("§7Duplicate Players: §e" + preview.duplicateCount);
        sender.sendMessage("§7Invalid Identifiers: §e" + preview.invalidIdentifierCount);
        sender.sendMessage("§7Estimated Time: §a" + preview.estimatedSeconds + "s");
        sender.sendMessage("§eNo database changes have been made.");
        sender.sendMessage("§7Run §a/atlasadmin migrate confirm §7to start.");
    }

    /**
     * Returns the first matching reason or null. The email value is never written into the reason;
     * "[REDACTED]" stands in its place in reports and events.
     */
    private String duplicateReason(UUID uuid, String username, String email) {
        if (uuid != null && databaseManager.isPlayerRegistered(uuid)) {
            return "Duplicate UUID: " + uuid;
        }
        if (username != null && databaseManager.isPlayerRegisteredByUsername(username)) {
            return "Duplicate Username: " + username;
        }
        if (email != null && databaseManager.isEmailRegistered(email)) {
            return "Duplicate Email: [REDACTED]";
        }
        return null;
    }

    /**
     * Order of choice: a parseable uuid column, then a name-based UUID from "OfflinePlayer:" plus
     * the username, then null.
     */
    private String resolveUuid(Map<String, Object> row, Map<String, String> mapping, String username) {
        String normalized = normalizeUuid(cleanString(value(row, mapping.get("uuid"))));
        if (normalized != null) {
            return normalized;
        }
        // nameUUIDFromBytes gives a version 3 name-based UUID, so the same username always yields
        // the same UUID on every run.
        if (username != null && !username.isBlank()) {
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + username)
                    .getBytes(StandardCharsets.UTF_8)).toString();
        }
        return null;
    }

    /**
     * Accepts dashed UUIDs and 32-digit hex without dashes, returning the canonical lowercase
     * form, or null when the value is blank or unparseable.
     */
    private String normalizeUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            String trimmed = value.trim();
            // Example: "0123456789ABCDEF0123456789ABCDEF" becomes
            // "01234567-89ab-cdef-0123-456789abcdef" after insertion of dashes and UUID.toString.
            if (trimmed.matches("(?i)^[0-9a-f]{32}$")) {
                trimmed = trimmed.substring(0, 8) + "-" + trimmed.substring(8, 12) + "-"
                        + trimmed.substring(12, 16) + "-" + trimmed.substring(16, 20) + "-"
                        + trimmed.substring(20);
            }
            return UUID.fromString(trimmed).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A null column means the source has no column for that field, so the value is treated as
     * absent.
     */
    private Object value(Map<String, Object> row, String column) {
        return column == null ? null : row.get(column);
    }

    /**
     * Trims and turns blank into null, so later checks only need to handle null.
     */
    private String cleanString(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : text;
    }

    /**
     * Returns the trimmed original hash without rehashing, or null when the detected type is
     * "Plaintext", "Unknown", or "Argon2" while Argon2 support is unavailable.
     */
    private String convertPasswordHash(String hash) {
        String type = detectHashType(hash);
        if ("Plaintext".equals(type) || "Unknown".equals(type)) {
            return null;
        }
        if ("Argon2".equals(type) && !PasswordUtils.isArgon2Supported()) {
            return null;
        }
        return hash.trim();
    }

    private String detectHashType(String hash) {
        return PasswordUtils.detectHashType(hash);
    }

    /**
     * Example: "Unknown" then "BCrypt" gives "BCrypt"; another "BCrypt" keeps it; "Argon2" then
     * gives "Mixed", and once "Mixed" the result always stays "Mixed".
     */
    private String mergeType(String current, String next) {
        if (current == null || current.equals("Unknown") || current.equals("None")) {
            return next;
        }
        return current.equals(next) ? current : "Mixed";
    }

    /**
     * Copies the target SQLite file into the backup folder and returns its path, or returns
     * "Manifest rollback only" when the manager has no SQLite file, "N/A" when that file does not
     * exist, and "FAILED" when the copy throws.
     */
    private String backupAtlasDatabase() {
        try {
            File backupDir = backupDir();
            File targetDb = databaseManager.getSQLiteDatabaseFile();
            if (targetDb == null) {
                return "Manifest rollback only";
            }
            if (!targetDb.isFile()) {
                return "N/A";
            }
            // The migration id in the file name keeps each run's backup separate from earlier
            // ones.
            File backup = new File(backupDir, migrationId + "_atlasauth.db");
            Files.copy(targetDb.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return backup.getAbsolutePath();
        } catch (Exception e) {
            logger.logException("AtlasAuthPro backup failed", e);
            return "FAILED";
        }
    }

    /**
     * The manifest is plain text: key=value lines for id, source, backup and status, then "uuids="
     * followed by one UUID per line, which is what the two readers expect. A failure is only
     * logged, leaving the run otherwise finished.
     */
    private void writeRollbackManifest() {
        try {
            File manifest = new File(backupDir(), "rollback-" + migrationId + ".manifest");
            List<String> lines = new ArrayList<>();
            lines.add("migration_id=" + migrationId);
            lines.add("source=" + sourceType);
            lines.add("backup=" + backupPath);
            lines.add("status=" + migrationStatus);
            lines.add("uuids=");
            for (UUID uuid : migratedUuids) {
                lines.add(uuid.toString());
            }
            Files.write(manifest.toPath(), lines, StandardCharsets.UTF_8);
            // The same lines go to a fixed name so rollback can find the latest run without
            // knowing its id.
            Files.write(new File(backupDir(), "rollback-latest.manifest").toPath(), lines, StandardCharsets.UTF_8);
            rollbackManifestPath = manifest.getAbsolutePath();
        } catch (Exception e) {
            logger.logException("Rollback manifest generation failed", e);
        }
    }

    /**
     * Overwrites duplicates.txt each run; each entry is the reason plus an "Action: Skipped" line.
     */
    private void writeDuplicatesReport() {
        try {
            File report = new File(plugin.getDataFolder(), "duplicates.txt");
            List<String> lines = duplicateLines.isEmpty() ? List.of("No duplicates detected.") : duplicateLines;
            Files.write(report.toPath(), lines, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.logException("Duplicate report generation failed", e);
        }
    }

    /**
     * Overwrites migration-report.txt with this run's fields, followed by every collected error or
     * "None". Exceptions are only logged.
     */
    private void generateMigrationReport() {
        File reportFile = new File(plugin.getDataFolder(), "migration-report.txt");
        try {
            // Duration is zero when no run has started, and counts up to now if the finish time is
            // not set.
            Duration duration = migrationStartedAt == null
                    ? Duration.ZERO : Duration.between(migrationStartedAt,
                            migrationFinishedAt == null ? Instant.now() : migrationFinishedAt);
            List<String> lines = new ArrayList<>();
            lines.add("AtlasAuthPro Migration Report");
            lines.add("Migration ID: " + migrationId);
            lines.add("Plugin Version: " + plugin.getDescription().getVersion());
            lines.add("Source Plugin: " + sourceType);
            lines.add("Database Path: " + safe(detector != null ? detector.getDatabasePath() : null));
            lines.add("Database Type: " + safe(detector != null ? detector.getDatabaseType() : null));
            lines.add("Players Found: " + playersFound);
            lines.add("Players Migrated: " + migratedCount);
            lines.add("Players Skipped: " + skippedCount);
            lines.add("Players Failed: " + failedCount);
            lines.add("Duplicates: " + duplicateCount);
            lines.add("Password Formats: " + passwordType);
            lines.add("PIN Formats: " + pinType);
            lines.add("Migration Duration: " + duration.toSeconds() + " seconds");
            lines.add("Backup Location: " + backupPath);
            lines.add("Rollback Manifest: " + rollbackManifestPath);
            lines.add("Timestamp: " + Instant.now());
            lines.add("Final Status: " + migrationStatus);
            lines.add("");
            lines.add("Failures:");
            lines.addAll(migrationErrors.isEmpty() ? List.of("None") : migrationErrors);
            Files.write(reportFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.logException("Migration report generation failed", e);
        }
    }

    /**
     * Returns null when no run has written a manifest yet.
     */
    private File latestRollbackManifest() {
        File latest = new File(backupDir(), "rollback-latest.manifest");
        return latest.isFile() ? latest : null;
    }

    /**
     * Returns the trimmed value of the first "backup=" line, or null when there is none.
     */
    private String readManifestBackupPath(File manifest) throws Exception {
        for (String line : Files.readAllLines(manifest.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("backup=")) {
                return line.substring("backup=".length()).trim();
            }
        }
        return null;
    }

    /**
     * Returns false without changes when the backup or the live database file is missing. The
     * database is closed before the copy so the file is not overwritten while it is open. A failed
     * reopen is thrown so the caller reports the rollback as failed.
     */
    private boolean restoreBackupIfPossible(File manifest) throws Exception {
        String backupPath = readManifestBackupPath(manifest);
        if (backupPath == null || backupPath.isBlank() || backupPath.equals("N/A")
                || backupPath.equals("Manifest rollback only")) {
            return false;
        }
        File backupFile = new File(backupPath);
        File targetDb = databaseManager.getSQLiteDatabaseFile();
        if (!backupFile.isFile() || targetDb == null || !targetDb.isFile()) {
            return false;
        }

        databaseManager.close();
        Files.copy(backupFile.toPath(), targetDb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (!databaseManager.initialize()) {
            throw new IllegalStateException("Failed to reopen database after restoring backup");
        }
        logger.security("Migration rollback restored backup database from " + backupFile.getName());
        return true;
    }

    /**
     * Only lines after "uuids=" are parsed; blank lines are skipped and any other malformed line
     * throws from UUID.fromString.
     */
    private List<UUID> readManifestUuids(File manifest) throws Exception {
        List<UUID> uuids = new ArrayList<>();
        boolean inUuidSection = false;
        for (String line : Files.readAllLines(manifest.toPath(), StandardCharsets.UTF_8)) {
            if (line.equals("uuids=")) {
                inUuidSection = true;
                continue;
            }
            if (inUuidSection && !line.isBlank()) {
                uuids.add(UUID.fromString(line.trim()));
            }
        }
        return uuids;
    }

    /**
     * Creates migration_backups under the data folder when missing; if that fails, the later write
     * throws and the calling method's catch logs it.
     */
    private File backupDir() {
        File dir = new File(plugin.getDataFolder(), "migration_backups");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private void sendProgress(CommandSender sender, int processed, int total) {
        sendSync(sender, "§7" + processed + " / " + total);
    }

    /**
     * Schedules the message on the main server thread via runTask, so it arrives on a later tick,
     * after any earlier queued messages.
     */
    private void sendSync(CommandSender sender, String message) {
        plugin.getServer().getScheduler().runTask(plugin, () -> sender.sendMessage(message));
    }

    /**
     * Lowercases with Locale.ROOT and drops underscores and hyphens, so "Login_Security" becomes
     * "loginsecurity"; "opelogin" is mapped to "openlogin", and null, blank or "auto" give null.
     */
    private String normalizeSourceKey(String requestedSource) {
        if (requestedSource == null || requestedSource.isBlank() || requestedSource.equalsIgnoreCase("auto")) {
            return null;
        }
        String key = requestedSource.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        if (key.equals("opelogin")) {
            return "openlogin";
        }
        return key;
    }

    /**
     * Probes and closes the detectors on the calling thread and returns only display names.
     */
    public List<String> detectAvailableSourceNames() {
        List<SourceCandidate> sources = detectSources();
        List<String> names = new ArrayList<>();
        for (SourceCandidate source : sources) {
            names.add(source.displayName);
        }
        closeSources(sources);
        return names;
    }

    /**
     * Scans the target database in pages and writes security-audit.txt with format counts,
     * duplicates, weak password hashes and plaintext PINs. Any exception, including a non-string
     * uuid or username value failing the cast, ends the audit with the failure message and no
     * report.
     */
    public void runSecurityAudit(CommandSender sender) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                sendSync(sender, "§eRunning security audit...");
                int total = databaseManager.getTotalPlayers();
                Map<String, Integer> passwordFormats = new HashMap<>();
                Map<String, Integer> pinFormats = new HashMap<>();
                List<String> duplicateUsernames = new ArrayList<>();
                List<String> duplicateUuids = new ArrayList<>();
                List<String> weakHashUsers = new ArrayList<>();
                List<String> plaintextPinUsers = new ArrayList<>();

                Map<String, Integer> usernameCounts = new HashMap<>();
                Map<String, Integer> uuidCounts = new HashMap<>();

                // Pages use the player total read once before the loop, and each row costs one
                // more getPlayerData lookup.
                for (int offset = 0; offset < total; offset += BATCH_SIZE) {
                    List<Map<String, Object>> rows = databaseManager.getAllPlayers(BATCH_SIZE, offset);
                    for (Map<String, Object> row : rows) {
                        String uuidStr = (String) row.get("uuid");
                        String username = (String) row.get("username");

                        if (uuidStr != null) uuidCounts.put(uuidStr, uuidCounts.getOrDefault(uuidStr, 0) + 1);
                        // Usernames are counted case-insensitively, while UUID strings are
                        // compared exactly as stored.
                        if (username != null) usernameCounts.put(username.toLowerCase(Locale.ROOT), usernameCounts.getOrDefault(username.toLowerCase(Locale.ROOT), 0) + 1);

                        UUID uuid = null;
                        // A null or unparseable uuid fails here; such a row still counts toward
                        // duplicates above but gets no hash checks.
                        try { uuid = UUID.fromString(uuidStr); } catch (Exception ignored) {}
                        if (uuid == null) continue;

                        Map<String, Object> data = databaseManager.getPlayerData(uuid);
                        if (data == null) continue;

                        // getOrDefault only covers a missing key, so the "" default applies when
                        // the field is absent from the returned data.
                        String pw = (String) data.getOrDefault("password_hash", "");
                        String pin = (String) data.getOrDefault("pin_hash", "");

                        String pwType = PasswordUtils.detectHashType(pw);
                        passwordFormats.put(pwType, passwordFormats.getOrDefault(pwType, 0) + 1);
                        // Only "Plaintext" and "MD5" are listed as weak; every other label only
                        // counts toward the format totals.
                        if (pwType.equals("Plaintext") || pwType.equals("MD5")) {
                            weakHashUsers.add(username + " (" + uuidStr + ") - " + pwType);
                        }

                        String pinType = PasswordUtils.detectHashType(pin);
                        pinFormats.put(pinType, pinFormats.getOrDefault(pinType, 0) + 1);
                        if (pinType.equals("Plaintext")) {
                            plaintextPinUsers.add(username + " (" + uuidStr + ")");
                        }
                    }
                }

                for (Map.Entry<String, Integer> e : usernameCounts.entrySet()) if (e.getValue() > 1) duplicateUsernames.add(e.getKey());
                for (Map.Entry<String, Integer> e : uuidCounts.entrySet()) if (e.getValue() > 1) duplicateUuids.add(e.getKey());

                File report = new File(plugin.getDataFolder(), "security-audit.txt");
                List<String> lines = new ArrayList<>();
                lines.add("AtlasAuthPro Security Audit");
                lines.add("Timestamp: " + Instant.now());
                lines.add("Total Players: " + total);
                lines.add("");
                lines.add("Password Formats:");
                // Entries come from HashMaps, so their order in the report is not fixed between
                // runs.
                for (Map.Entry<String, Integer> e : passwordFormats.entrySet()) lines.add(" - " + e.getKey() + ": " + e.getValue());
                lines.add("");
                lines.add("PIN Formats:");
                for (Map.Entry<String, Integer> e : pinFormats.entrySet()) lines.add(" - " + e.getKey() + ": " + e.getValue());
                lines.add("");
                lines.add("Duplicate Usernames: " + duplicateUsernames.size());
                for (String u : duplicateUsernames) lines.add(" - " + u);
                lines.add("");
                lines.add("Duplicate UUIDs: " + duplicateUuids.size());
                for (String u : duplicateUuids) lines.add(" - " + u);
                lines.add("");
                lines.add("Weak Hashes (Plaintext/MD5): " + weakHashUsers.size());
                for (String w : weakHashUsers) lines.add(" - " + w);
                lines.add("");
                lines.add("Plaintext PINs: " + plaintextPinUsers.size());
                for (String p : plaintextPinUsers) lines.add(" - " + p);

                Files.write(report.toPath(), lines, StandardCharsets.UTF_8);
                sendSync(sender, "§aSecurity audit complete. See security-audit.txt");
                logger.security("Security audit completed");
            } catch (Exception e) {
                logger.logException("Security audit failed", e);
                sendSync(sender, "§cSecurity audit failed. Check logs.");
                logger.security("Security audit failed");
            }
        });
    }

    /**
     * Closes every detector in the list, whether or not it was selected.
     */
    private void closeSources(List<SourceCandidate> sources) {
        for (SourceCandidate source : sources) {
            source.detector.close();
        }
    }

    private String safe(String value) {
        return value == null || value.isBlank() ? "N/A" : value;
    }

    /**
     * Example: a NullPointerException without a message is reported as "NullPointerException".
     */
    private String safeMessage(Exception e) {
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    public int getMigratedCount() {
        return migratedCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    /**
     * Returns a copy, so changes by the caller do not touch the run's error list.
     */
    public List<String> getMigrationErrors() {
        return new ArrayList<>(migrationErrors);
    }

    /**
     * A running migration stops after its current batch and clears the in-progress flag itself;
     * only a task that has not started yet never will.
     */
    public void cancelMigration() {
        if (migrationTask != null) migrationTask.cancel();
        migrationStatus = "Cancelled";
        // If the task is running, its finally block will clear the flag and set the status again
        // from isCancelled; otherwise the flag is cleared here.
        if (migrationTask == null || !plugin.getServer().getScheduler().isCurrentlyRunning(migrationTask.getTaskId())) {
            migrationInProgress = false;
        }
    }

    /**
     * Pairs a normalized key, the display name and a detector that is still open; whoever holds
     * the list closes it with closeSources.
     */
    private static final class SourceCandidate {
        private final String key;
        private final String displayName;
        private final DatabaseDetector detector;

        private SourceCandidate(String key, String displayName, DatabaseDetector detector) {
            this.key = key;
            this.displayName = displayName;
            this.detector = detector;
        }
    }

    /**
     * Forecast totals from analyzeSource; willMigrate plus willSkip equals the rows read, and
     * duplicateCount and invalidIdentifierCount split willSkip.
     */
    private static final class PreviewResult {
        private int playersFound;
        private int willMigrate;
        private int willSkip;
        private int invalidIdentifierCount;
        private int duplicateCount;
        private int estimatedSeconds;
        private String identifier;
        private final Set<String> passwordFormats = new HashSet<>();
        private final Set<String> pinFormats = new HashSet<>();
    }
}
