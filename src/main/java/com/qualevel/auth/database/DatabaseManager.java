/*
 * Keeps player accounts and pending Discord two-factor tokens on one shared JDBC connection, which
 * initialize() opens against SQLite or MySQL from the plugin config. Every read goes through
 * query(): prepare() binds the positional parameters, each row becomes a map from column label to
 * value, and first() and column() then pick out one row and one value as a string. Writes go
 * through update(), which logs an SQLException and answers false. A few go through execute()
 * instead, which lets the exception reach callers that commit or roll back on the connection
 * themselves. Any statement needs the connection that a successful initialize() leaves in the
 * field.
 */
package com.qualevel.auth.database;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.utils.PasswordUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The plugin's own account store: SQLite (atlasauth.db in the data folder) or MySQL, chosen by
 * database.type. Failures are logged and answered with false or null.
 */
public class DatabaseManager {

    /**
     * Run in order on each initialize(); IF NOT EXISTS leaves existing tables and their rows
     * untouched on a rerun. two_factor_tokens has no key, so store2FAToken deletes before it
     * inserts to keep a player to one row. Times are stored as epoch milliseconds in BIGINT
     * columns.
     */
    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS players ("
            + "uuid VARCHAR(36) NOT NULL PRIMARY KEY, "
            + "username VARCHAR(64) NOT NULL, "
            + "password_hash VARCHAR(255), "
            + "ip VARCHAR(64), "
            + "email VARCHAR(255), "
            + "pin_hash VARCHAR(255), "
            + "discord_id VARCHAR(32), "
            + "two_factor_enabled INT NOT NULL DEFAULT 0, "
            + "registered_at BIGINT)",
        "CREATE TABLE IF NOT EXISTS two_factor_tokens ("
            + "user_uuid VARCHAR(36) NOT NULL, "
            + "token_hash VARCHAR(255) NOT NULL, "
            + "expires_at BIGINT NOT NULL)"
    };

    /**
     * Taken from the singleton when the object is built, so AtlasAuthPro.getInstance() must
     * already return the plugin at that point.
     */
    private final AtlasAuthPro plugin;
    /**
     * Null until the first initialize(), and replaced by each later one.
     */
    private Connection connection;
    /**
     * Set only on the SQLite path and reset to null on the MySQL path, so getSQLiteDatabaseFile
     * reflects the most recent initialize().
     */
    private File sqliteFile;

    public DatabaseManager() {
        this.plugin = AtlasAuthPro.getInstance();
    }

    /**
     * Opens the database and creates the tables if missing. Callable again after close().
     */
    public boolean initialize() {
        FileConfiguration config = plugin.getConfig();
        // Any value other than "MySQL", in any letter case, selects SQLite. A missing key selects
        // it too.
        String type = config.getString("database.type", "SQLite");
        try {
            if ("MySQL".equalsIgnoreCase(type)) {
                sqliteFile = null;
                // A missing driver class throws ClassNotFoundException, which the catch below
                // turns into false.
                Class.forName("com.mysql.cj.jdbc.Driver");
                String url = "jdbc:mysql://" + config.getString("database.host", "localhost") + ":"
                        + config.getInt("database.port", 3306) + "/" + config.getString("database.database", "atlasauth")
                        + "?useSSL=false&allowPublicKeyRetrieval=true";
                connection = DriverManager.getConnection(url, config.getString("database.username", "root"),
                        config.getString("database.password", ""));
            } else {
                Class.forName("org.sqlite.JDBC");
                // Creates the data folder so that SQLite can create atlasauth.db on first start;
                // the result is ignored because the folder may already exist.
                plugin.getDataFolder().mkdirs();
                sqliteFile = new File(plugin.getDataFolder(), "atlasauth.db");
                connection = DriverManager.getConnection("jdbc:sqlite:" + sqliteFile.getAbsolutePath());
            }
            // If either CREATE statement fails, initialize() reports failure, just as a failed
            // connection does.
            try (Statement stmt = connection.createStatement()) {
                for (String table : TABLES) {
                    stmt.executeUpdate(table);
                }
            }
            return true;
        } catch (Exception e) {
            // Catches Exception so that driver loading and SQL errors both end in a logged message
            // and false.
            plugin.getPluginLogger().severe("Database initialization failed: " + e.getMessage());
            return false;
        }
    }

    public void close() {
        try {
            // The guard makes close() do nothing when it runs before initialize() or a second
            // time.
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getPluginLogger().warning("Database close failed: " + e.getMessage());
        }
    }

    /**
     * Exposed so that callers of the execute-based methods can commit or roll back on the same
     * connection.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * The SQLite file, or null when the store is MySQL.
     */
    public File getSQLiteDatabaseFile() {
        return sqliteFile;
    }

    public int getTotalPlayers() {
        List<Map<String, Object>> rows = query("SELECT COUNT(*) AS total FROM players");
        // COUNT(*) returns one row, so the list is empty only when query() failed, and that gives
        // 0. The value is read as a Number because the driver decides whether it is an Integer or
        // a Long.
        return rows.isEmpty() ? 0 : ((Number) rows.get(0).get("total")).intValue();
    }

    public boolean isPlayerRegistered(UUID uuid) {
        // A failed lookup also reads as not registered, because query() answers an empty list.
        return getPlayerData(uuid) != null;
    }

    public boolean isPlayerRegisteredByUsername(String username) {
        return getPlayerDataByUsername(username) != null;
    }

    public boolean isEmailRegistered(String email) {
        return !query("SELECT uuid FROM players WHERE LOWER(email) = LOWER(?)", email).isEmpty();
    }

    public Map<String, Object> getPlayerData(UUID uuid) {
        // uuid is the primary key, so there is at most one row; first() returns null when there is
        // none.
        return first(query("SELECT * FROM players WHERE uuid = ?", uuid.toString()));
    }

    public Map<String, Object> getPlayerDataByUsername(String username) {
        // The schema does not make username unique. When several rows match without regard to
        // case, the first row the database returns is used.
        return first(query("SELECT * FROM players WHERE LOWER(username) = LOWER(?)", username));
    }

    public String getPlayerName(UUID uuid) {
        // Null both when there is no account and when the username column is null.
        return column(getPlayerData(uuid), "username");
    }

    public boolean updatePlayerUuidByUsername(String username, UUID uuid) {
        // Rewrites the primary key of every row whose name matches without regard to case. The
        // result is true when at least one row changed, and false when the new uuid collides with
        // an existing key and the update fails.
        return update("UPDATE players SET uuid = ? WHERE LOWER(username) = LOWER(?)", uuid.toString(), username);
    }

    public boolean registerPlayer(UUID uuid, String username, String passwordHash, String ip) {
        // registered_at is the current epoch millisecond. email, pin_hash and discord_id stay
        // null, and two_factor_enabled takes its default of 0. A uuid that already exists breaks
        // the primary key, which is logged and returned as false.
        return update("INSERT INTO players (uuid, username, password_hash, ip, registered_at) VALUES (?, ?, ?, ?, ?)",
                uuid.toString(), username, passwordHash, ip, System.currentTimeMillis());
    }

    /**
     * Writes through getConnection() without committing: the migration commits or rolls back
     * each batch.
     */
    public boolean registerMigratedPlayer(UUID uuid, String username, String passwordHash, String ip, String email,
                                          String pinHash) throws SQLException {
        // Goes through execute(), not update(), so an SQLException reaches the migration and can
        // roll back the whole batch.
        return execute("INSERT INTO players (uuid, username, password_hash, ip, email, pin_hash, registered_at) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", uuid.toString(), username, passwordHash, ip, email, pinHash,
                System.currentTimeMillis()) > 0;
    }

    /**
     * A plaintext PIN becomes a BCrypt hash; a PIN that is already hashed is kept.
     */
    public String protectMigratedPIN(String pin) {
        // A null value, and any value that detectHashType does not report as "Plaintext", is
        // returned unchanged.
        if (pin == null || !"Plaintext".equals(PasswordUtils.detectHashType(pin))) {
            return pin;
        }
        return PasswordUtils.hashPin(pin);
    }

    public boolean updatePasswordHash(UUID uuid, String passwordHash) {
        // True only when a row with this uuid exists, since the result is affected rows > 0.
        return update("UPDATE players SET password_hash = ? WHERE uuid = ?", passwordHash, uuid.toString());
    }

    public String getDiscordId(UUID uuid) {
        return column(getPlayerData(uuid), "discord_id");
    }

    public boolean setDiscordId(UUID uuid, String discordId) {
        return update("UPDATE players SET discord_id = ? WHERE uuid = ?", discordId, uuid.toString());
    }

    public boolean enableDiscord2FA(UUID uuid) {
        // Only sets the flag; the Discord id comes from a separate setDiscordId call.
        return update("UPDATE players SET two_factor_enabled = 1 WHERE uuid = ?", uuid.toString());
    }

    /**
     * Unlinks the Discord account: clears the id and the 2FA flag.
     */
    public boolean disableDiscord2FA(UUID uuid) {
        return update("UPDATE players SET discord_id = NULL, two_factor_enabled = 0 WHERE uuid = ?", uuid.toString());
    }

    /**
     * Keeps one pending token per player: an older one is replaced.
     */
    public boolean store2FAToken(UUID uuid, String tokenHash, Timestamp expiresAt) {
        // This result is ignored because deleting zero rows, when there was no earlier token, is
        // normal. The return value comes from the insert. The expiry is stored as epoch
        // milliseconds so it can be compared with System.currentTimeMillis() in verify2FAToken.
        update("DELETE FROM two_factor_tokens WHERE user_uuid = ?", uuid.toString());
        return update("INSERT INTO two_factor_tokens (user_uuid, token_hash, expires_at) VALUES (?, ?, ?)",
                uuid.toString(), tokenHash, expiresAt.getTime());
    }

    /**
     * Checks the typed code against the player's unexpired token hash; a match drops the token.
     */
    public boolean verify2FAToken(UUID uuid, String code) {
        // A null code is refused before toCharArray() could be called on it.
        if (code == null) {
            return false;
        }
        // Only unexpired rows are read, and the comparison is strict: a token whose expires_at
        // equals the current millisecond is already refused.
        for (Map<String, Object> row : query("SELECT token_hash FROM two_factor_tokens WHERE user_uuid = ? AND expires_at > ?",
                uuid.toString(), System.currentTimeMillis())) {
            // The typed code is checked against the stored BCrypt hash. On a match every token of
            // the player is deleted, so a code works once.
            if (BCrypt.verifyer().verify(code.toCharArray(), column(row, "token_hash")).verified) {
                update("DELETE FROM two_factor_tokens WHERE user_uuid = ?", uuid.toString());
                return true;
            }
        }
        // Reached when there is no unexpired token or none of them matches. Expired rows are not
        // removed here.
        return false;
    }

    public List<Map<String, Object>> getActive2FATokens() {
        // The LEFT JOIN keeps tokens whose player row is missing; their username is then null.
        return query("SELECT p.username AS username, t.user_uuid AS user_uuid FROM two_factor_tokens t "
                + "LEFT JOIN players p ON p.uuid = t.user_uuid WHERE t.expires_at > ?", System.currentTimeMillis());
    }

    public boolean hasPIN(UUID uuid) {
        String pinHash = getPINHash(uuid);
        // An empty hash counts as no PIN, just like null.
        return pinHash != null && !pinHash.isEmpty();
    }

    public String getPINHash(UUID uuid) {
        return column(getPlayerData(uuid), "pin_hash");
    }

    public boolean setPIN(UUID uuid, String pinHash) {
        return update("UPDATE players SET pin_hash = ? WHERE uuid = ?", pinHash, uuid.toString());
    }

    /**
     * Deletes through getConnection() without committing; the caller commits.
     */
    public void deletePlayersByUuid(List<UUID> uuids) throws SQLException {
        // Runs one DELETE per uuid. The first SQLException ends the loop and propagates, and the
        // caller's commit or rollback decides what happens to the earlier deletes. An empty list
        // does nothing.
        for (UUID uuid : uuids) {
            execute("DELETE FROM players WHERE uuid = ?", uuid.toString());
        }
    }

    /**
     * One page of accounts (uuid, username), in name order.
     */
    public List<Map<String, Object>> getAllPlayers(int limit, int offset) {
        // With limit 45 and offset 45 this returns rows 46 to 90 in username order.
        return query("SELECT uuid, username FROM players ORDER BY username LIMIT ? OFFSET ?", limit, offset);
    }

    private int execute(String sql, Object... params) throws SQLException {
        // try-with-resources closes the statement; the result is the count of affected rows.
        try (PreparedStatement stmt = prepare(sql, params)) {
            return stmt.executeUpdate();
        }
    }

    private boolean update(String sql, Object... params) {
        try {
            return execute(sql, params) > 0;
        } catch (SQLException e) {
            plugin.getPluginLogger().warning("Database update failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Rows as column label to value maps; empty on failure.
     */
    private List<Map<String, Object>> query(String sql, Object... params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Both the statement and the result set are closed. If an exception happens partway
        // through reading, the rows collected so far are still returned.
        try (PreparedStatement stmt = prepare(sql, params); ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Uses the label rather than the column name, so aliases such as "total" in
                    // COUNT(*) AS total become the map keys.
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            plugin.getPluginLogger().warning("Database query failed: " + e.getMessage());
        }
        return rows;
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        // Parameters are bound with 1-based indexes in the order given, so their count must match
        // the ? placeholders.
        PreparedStatement stmt = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    private Map<String, Object> first(List<Map<String, Object>> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private String column(Map<String, Object> row, String name) {
        // Any column type becomes a string; a numeric 1 becomes "1".
        return row == null || row.get(name) == null ? null : row.get(name).toString();
    }
}
