package com.qualevel.auth.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Safety mechanisms for data migration - backups, validation, and rollback
 */
public class MigrationSafetyManager {
    
    private final java.util.logging.Logger logger;
    private final File backupDir;
    /**
     * Absolute path of the last backup this instance wrote successfully. It stays null until one
     * succeeds.
     */
    private String currentBackupFile;
    
    public MigrationSafetyManager(java.util.logging.Logger logger, File backupDir) {
        this.logger = logger;
        this.backupDir = backupDir;
        // The folder is created up front so later zip writes and the restore_temp folder have a
        // parent directory.
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }
    }
    
    /**
     * Create backup of current database before migration
     */
    public String createDatabaseBackup(File databaseFile) {
        try {
            // A missing or zero-length file returns null without writing a zip, and
            // currentBackupFile keeps its previous value.
            if (!databaseFile.exists() || databaseFile.length() == 0) {
                logger.warning("Database file does not exist or is empty, skipping backup");
                return null;
            }
            
            // Generate backup filename with timestamp
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // For auth.db, the name is backup_auth.db_<yyyyMMdd_HHmmss>.zip. Two backups within
            // the same second share a name, and the second one overwrites the first.
            String backupFileName = "backup_" + databaseFile.getName() + "_" + timestamp + ".zip";
            File backupFile = new File(backupDir, backupFileName);
            
            // Create ZIP backup
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backupFile))) {
                // The zip holds a single entry named after the plain file name. rollbackMigration
                // later looks for an entry with that same name.
                ZipEntry entry = new ZipEntry(databaseFile.getName());
                zos.putNextEntry(entry);
                Files.copy(databaseFile.toPath(), zos);
                zos.closeEntry();
            }
            
            logger.info("Created database backup: " + backupFile.getAbsolutePath());
            // The path is recorded only after the zip stream has closed without an IOException.
            currentBackupFile = backupFile.getAbsolutePath();
            return backupFile.getAbsolutePath();
            
        } catch (IOException e) {
            logger.severe("Failed to create database backup: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Verify database integrity before migration
     */
    public boolean verifyDatabaseIntegrity(Connection connection) {
        // Run integrity check; a healthy database returns a single "ok" row
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("PRAGMA integrity_check;")) {
            // Only the first row is read. No row at all, or any first value other than "ok"
            // (case-insensitive), counts as failure.
            boolean ok = rs.next() && "ok".equalsIgnoreCase(rs.getString(1));
            if (!ok) {
                logger.severe("Database integrity check failed");
                return false;
            }
            
            logger.info("Database integrity verified");
            return true;
        } catch (Exception e) {
            logger.severe("Database integrity check failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Validate migration data structure
     */
    public boolean validateMigrationData(Map<String, Object> playerData) {
        // A null or empty map is rejected without logging.
        if (playerData == null || playerData.isEmpty()) {
            return false;
        }
        
        // Check required fields
        if (!playerData.containsKey("uuid") || !isValidUUID((String) playerData.get("uuid"))) {
            logger.warning("Invalid UUID format: " + playerData.get("uuid"));
            return false;
        }
        
        if (playerData.get("password_hash") == null || ((String) playerData.get("password_hash")).trim().isEmpty()) {
            logger.warning("Empty password hash for player: " + playerData.get("uuid"));
            return false;
        }
        
        // At this point the hash is known to be non-null and non-blank, so isValidPasswordHash
        // only has format checks left to do.
        String hash = (String) playerData.get("password_hash");
        if (!isValidPasswordHash(hash)) {
            logger.warning("Invalid password hash format for player: " + playerData.get("uuid"));
            return false;
        }
        
        return true;
    }
    
    /**
     * Rollback to a specific backup
     */
    public boolean rollbackMigration(File databaseFile, String backupFilePath) {
        try {
            // The path is passed in explicitly; getCurrentBackupFile supplies the latest one this
            // instance made.
            if (backupFilePath == null || backupFilePath.isEmpty()) {
                logger.severe("No backup file path provided for rollback");
                return false;
            }
            
            File backupFile = new File(backupFilePath);
            if (!backupFile.exists()) {
                logger.severe("Backup file not found: " + backupFilePath);
                return false;
            }
            
            logger.warning("Rolling back database from: " + backupFilePath);
            
            // Extract the ZIP backup into a temporary directory
            File tempDir = new File(backupDir, "restore_temp");
            // The restore_temp folder is reused across calls, and files left from an earlier
            // restore are overwritten during extraction.
            tempDir.mkdirs();
            
            // Every entry in the zip is extracted, not only the database file.
            extractZipBackup(backupFile, tempDir);
            
            // Find the database file in temp directory
            File restoredDb = new File(tempDir, databaseFile.getName());
            // The entry is looked up by the current database's file name, so a backup made from a
            // differently named file fails this check.
            if (restoredDb.exists()) {
                // Replace current database
                Files.copy(restoredDb.toPath(), databaseFile.toPath(), 
                         StandardCopyOption.REPLACE_EXISTING);
                
                // Cleanup
                Files.deleteIfExists(restoredDb.toPath());
                // File.delete removes only an empty directory, so the folder remains if the zip
                // held any other entries.
                tempDir.delete();
                
                logger.info("Database rolled back successfully");
                return true;
            } else {
                logger.severe("Restored database file not found in backup");
                return false;
            }
            
        } catch (IOException e) {
            logger.severe("Rollback failed: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Extract ZIP backup
     */
    private void extractZipBackup(File zipFile, File extractDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File entryFile = new File(extractDir, entry.getName());
                // ZipInputStream yields only the current entry's bytes until getNextEntry is
                // called, so each copy stops at the end of one entry.
                Files.copy(zis, entryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                zis.closeEntry();
            }
        }
    }
    
    /**
     * Validate UUID format
     */
    private boolean isValidUUID(String uuid) {
        // A null value is rejected here. UUID.fromString throws IllegalArgumentException on
        // malformed text, and that exception is turned into false.
        if (uuid == null) return false;
        try {
            UUID.fromString(uuid);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * Validate password hash format
     */
    private boolean isValidPasswordHash(String hash) {
        if (hash == null || hash.trim().isEmpty()) {
            return false;
        }
        
        // Check for common hash patterns
        // bcrypt: starts with $2a$, $2b$, $2y$
        if (hash.matches("^\\$2[aby]\\$\\d{2}\\$.{53}$")) {
            // The bcrypt pattern requires $2a$, $2b$ or $2y$, a two-digit cost, a $ and exactly 53
            // more characters. For example, "$2b$12$" (7 characters) plus 53 characters makes 60
            // in total.
            return true;
        }
        
        // argon2: starts with $argon2
        if (hash.startsWith("$argon2")) {
            return true;
        }
        
        // SHA-256: 64 hex chars
        if (hash.matches("^[a-f0-9]{64}$")) {
            // The hex patterns accept lowercase only. A 64-character uppercase hex string fails
            // here but still passes the length rule at the end.
            return true;
        }
        
        // SHA-1: 40 hex chars
        if (hash.matches("^[a-f0-9]{40}$")) {
            return true;
        }
        
        // Accept any other value of at least 20 characters
        return hash.length() >= 20;
    }
    
    /**
     * List available backups, newest first
     */
    public List<File> listAvailableBackups() {
        List<File> backups = new ArrayList<>();
        // Files are matched by name prefix only, so any file starting with "backup_" counts,
        // whether or not it is a zip.
        File[] files = backupDir.listFiles((dir, name) -> name.startsWith("backup_"));
        if (files != null) {
            // Files are sorted by descending modification time, which puts the newest first;
            // cleanOldBackups relies on this order.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            backups.addAll(Arrays.asList(files));
        }
        return backups;
    }
    
    /**
     * Clean old backups (keep newest N)
     */
    public void cleanOldBackups(int keepCount) {
        List<File> backups = listAvailableBackups();
        if (backups.size() > keepCount) {
            // With keepCount 3 and five backups, indexes 3 and 4 are deleted, which are the two
            // oldest. A keepCount of 0 deletes every backup.
            for (int i = keepCount; i < backups.size(); i++) {
                try {
                    Files.deleteIfExists(backups.get(i).toPath());
                    logger.info("Deleted old backup: " + backups.get(i).getName());
                } catch (IOException e) {
                    logger.warning("Failed to delete backup: " + e.getMessage());
                }
            }
        }
    }
    
    public String getCurrentBackupFile() {
        return currentBackupFile;
    }
}
