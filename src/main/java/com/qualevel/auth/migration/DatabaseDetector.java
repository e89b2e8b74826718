/*
 * Searches the server's plugins folder for another authentication plugin's accounts. A source is
 * either a MySQL server named in a folder's config.yml or a .db/.sqlite/.sqlite3 file inside the
 * folder. detect() opens each candidate connection and scores every table by its name, its
 * recognised column names, sampled values and row count. It keeps the highest-scoring Detection
 * and closes the connections of the others. The winner's connection, table and column mapping
 * become instance state for the read methods, which return empty, zero or null until detect()
 * succeeds.
 */
package com.qualevel.auth.migration;

import com.qualevel.auth.AtlasAuthPro;
import com.qualevel.auth.utils.Logger;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Detects authentication plugin databases from common plugin folders and files
 * without depending on any external plugin as a dependency.
 */
public class DatabaseDetector extends AbstractAuthDetector {

    /**
     * File-name suffixes, compared against the lower-cased name, that mark a file as a SQLite
     * database to open.
     */
    private static final Set<String> DATABASE_EXTENSIONS = Set.of(".db", ".sqlite", ".sqlite3");

    /**
     * Alias lists are matched after normalize() strips case and non-alphanumerics, so
     * "player_uuid" also matches a column named PlayerUUID; within each list the earlier alias
     * wins.
     */
    private static final List<String> UUID_COLUMNS = Arrays.asList(
        "uuid", "player_uuid", "user_uuid", "unique_id", "uniqueid",
        "playerid", "player_id", "id"
    );

    private static final List<String> NAME_COLUMNS = Arrays.asList(
        "name", "username", "nickname", "player", "nick", "player_name", "realname"
    );

    private static final List<String> PASSWORD_COLUMNS = Arrays.asList(
        "password", "passwd", "pass", "pwd", "senha", "hash",
        "password_hash", "pass_hash", "hashed_password"
    );

    private static final List<String> EMAIL_COLUMNS = Arrays.asList(
        "email", "mail", "gmail"
    );

    private static final List<String> IP_COLUMNS = Arrays.asList(
        "last_ip", "ip", "lastip", "address", "ip_address", "ipaddress"
    );

    private static final List<String> PIN_COLUMNS = Arrays.asList(
        "pin", "player_pin", "security_pin", "pin_hash"
    );

    private static final List<String> REGISTERED_COLUMNS = Arrays.asList(
        "registered", "created", "created_at", "register_date", "first_join", "registered_at"
    );
    /**
     * Columns that may hold either a UUID or a player name; their sampled values decide which role
     * they get when neither identifier was found otherwise.
     */
    private static final List<String> FALLBACK_IDENTIFIER_COLUMNS = Arrays.asList("player_id", "playerid", "id");

    private final Logger logger;
    private final String pluginName;
    private final List<String> folderAliases;

    /**
     * Filled from the winning Detection by detect(); connection is owned here and released by
     * close().
     */
    private Connection connection;
    private String databaseType;
    private String tableName;
    private String databasePath;
    private File pluginFolder;
    /**
     * Maps role keys (uuid, name, password, email, ip, pin, registered) to the table's real column
     * names as reported by metadata.
     */
    private final Map<String, String> columnMapping = new HashMap<>();
    private boolean found;

    /**
     * Generic detector that searches folders matching nlogin, openlogin or opelogin under one
     * reported name.
     */
    public DatabaseDetector() {
        this("AuthPlugin", "nlogin", "openlogin", "opelogin");
    }

    /**
     * Aliases should be lower case, because findPluginFolders compares them with lower-cased
     * folder names; the logger comes from the AtlasAuthPro singleton, so that instance must exist
     * first.
     */
    public DatabaseDetector(String pluginName, String... folderAliases) {
        this.logger = AtlasAuthPro.getInstance().getPluginLogger();
        this.pluginName = pluginName;
        this.folderAliases = Arrays.asList(folderAliases);
    }

    /**
     * Calling detect() again first releases any earlier connection and mapping, so a repeated
     * detection starts clean and found stays false on every failure path.
     */
    public boolean detect() {
        close();
        found = false;
        columnMapping.clear();

        // A relative path, so it resolves against the process working directory, which for a
        // server is normally its root folder.
        File pluginsDir = new File("plugins");
        if (!pluginsDir.isDirectory()) {
            logger.warning("No plugins directory found while detecting " + pluginName);
            return false;
        }

        List<File> candidates = findPluginFolders(pluginsDir);
        if (candidates.isEmpty()) {
            logger.info(pluginName + " folder not found");
            return false;
        }

        // Only a strictly higher score replaces the current best, so on a tie the earlier folder
        // wins, and exact-alias folders are listed first.
        Detection best = null;
        for (File candidate : candidates) {
            Detection detection = detectFromFolder(candidate);
            if (detection != null && (best == null || detection.score > best.score)) {
                if (best != null) {
                    best.close();
                }
                best = detection;
            } else if (detection != null) {
                detection.close();
            }
        }

        if (best == null) {
            logger.warning("No readable " + pluginName + " auth database found");
            return false;
        }

        // Ownership of the winning connection moves to this detector here; Detection objects are
        // not closed afterwards.
        connection = best.connection;
        databaseType = best.databaseType;
        databasePath = best.databasePath;
        tableName = best.tableName;
        pluginFolder = best.pluginFolder;
        columnMapping.putAll(best.columnMapping);
        found = true;

        logger.info("Detected " + pluginName + " database");
        logger.info("Source folder: " + pluginFolder.getName());
        logger.info("Database type: " + databaseType);
        logger.info("Auth table: " + tableName);
        logger.info("Players found: " + getPlayerCount());
        return true;
    }

    /**
     * Returns exact alias matches before loose ones, e.g. with alias "nlogin" a folder "nLogin"
     * comes before "nLogin-old"; an unreadable plugins folder yields an empty list.
     */
    private List<File> findPluginFolders(File pluginsDir) {
        File[] folders = pluginsDir.listFiles(File::isDirectory);
        if (folders == null) {
            return Collections.emptyList();
        }

        // Exact alias matches come first, then folders that merely contain an alias
        List<File> exact = new ArrayList<>();
        List<File> loose = new ArrayList<>();
        for (File folder : folders) {
            String lower = folder.getName().toLowerCase(Locale.ROOT);
            if (folderAliases.contains(lower)) {
                exact.add(folder);
            } else if (folderAliases.stream().anyMatch(lower::contains)) {
                loose.add(folder);
            }
        }

        exact.addAll(loose);
        return exact;
    }

    /**
     * Collects the folder's MySQL candidate first, then one candidate per database file in sorted
     * path order, and keeps the highest score; on ties the MySQL candidate or the earlier path is
     * kept.
     */
    private Detection detectFromFolder(File folder) {
        Detection mysql = detectMySQLFromConfig(folder);
        List<Detection> detections = new ArrayList<>();
        if (mysql != null) {
            detections.add(mysql);
        }

        for (File databaseFile : findDatabaseFiles(folder)) {
            Detection sqlite = detectSQLite(folder, databaseFile);
            if (sqlite != null) {
                detections.add(sqlite);
            }
        }

        // Each loser's connection is closed here, leaving the returned Detection as the only open
        // one from this folder.
        Detection best = null;
        for (Detection detection : detections) {
            if (best == null || detection.score > best.score) {
                if (best != null) {
                    best.close();
                }
                best = detection;
            } else {
                detection.close();
            }
        }
        return best;
    }

    /**
     * Returns null without connecting unless config.yml exists, names a type containing "mysql"
     * and gives host, database and username; any load, driver or connection error is logged and
     * also yields null.
     */
    private Detection detectMySQLFromConfig(File folder) {
        File configFile = new File(folder, "config.yml");
        if (!configFile.isFile()) {
            return null;
        }

        try {
            FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            // The first non-blank value among these paths is the type, checked case-insensitively,
            // so both "MySQL" and "mysql" pass.
            String type = firstString(config, "storage.type", "database.type", "mysql.enabled", "Data.type");
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("mysql")) {
                return null;
            }

            String host = firstString(config, "storage.host", "database.host", "mysql.host");
            String database = firstString(config, "storage.database", "database.database", "mysql.database");
            String username = firstString(config, "storage.username", "database.username", "mysql.username", "storage.user", "mysql.user");
            String password = firstString(config, "storage.password", "database.password", "mysql.password");
            // A port only counts if the key is present; with none of the three keys the default
            // 3306 is used.
            int port = firstInt(config, 3306, "storage.port", "database.port", "mysql.port");

            if (host == null || database == null || username == null) {
                return null;
            }

            // Loads the MySQL driver by name, so a missing driver surfaces as an exception caught
            // below instead of a compile-time dependency.
            Class.forName("com.mysql.cj.jdbc.Driver");
            // ANSI_QUOTES makes MySQL read double-quoted names as identifiers, which
            // quoteIdentifier relies on for every later query.
            String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=false&allowPublicKeyRetrieval=true&nullCatalogMeansCurrent=true&sessionVariables=sql_mode=ANSI_QUOTES";
            Connection mysql = DriverManager.getConnection(url, username, password == null ? "" : password);

            Detection detection = null;
            // Tables share this one connection, so it is closed here only when no table qualified
            // or the inspection failed. Otherwise the returned detection owns it.
            try {
                detection = inspectConnection(mysql, "MySQL", database, folder);
            } finally {
                if (detection == null) {
                    mysql.close();
                }
            }
            return detection;
        } catch (Exception e) {
            logger.warning("MySQL detection failed for " + folder.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Skips empty files, since opening one with the SQLite driver would not yield any tables; like
     * the MySQL path, the connection is closed here unless a table qualified.
     */
    private Detection detectSQLite(File folder, File databaseFile) {
        if (!databaseFile.isFile() || databaseFile.length() == 0) {
            return null;
        }

        try {
            Class.forName("org.sqlite.JDBC");
            Connection sqlite = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            Detection detection = null;
            try {
                detection = inspectConnection(sqlite, "SQLite", databaseFile.getAbsolutePath(), folder);
            } finally {
                if (detection == null) {
                    sqlite.close();
                }
            }
            return detection;
        } catch (Exception e) {
            logger.warning("SQLite detection failed for " + databaseFile.getName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Every table of one connection is scored; all candidate Detections share that connection, so
     * only the best is returned and none are closed here. Tables with no qualifying mapping or a
     * non-positive score are skipped.
     */
    private Detection inspectConnection(Connection inspectedConnection, String type, String path, File folder) throws SQLException {
        DatabaseMetaData meta = inspectedConnection.getMetaData();
        List<String> tables = listTables(meta);
        Detection best = null;

        for (String table : tables) {
            TableInspection inspection = inspectTable(inspectedConnection, meta, table);
            if (inspection == null || inspection.score <= 0) {
                continue;
            }

            Detection detection = new Detection(inspectedConnection, type, path, folder, table, inspection.columnMapping, inspection.score);
            if (best == null || detection.score > best.score) {
                best = detection;
            }
        }

        return best;
    }

    /**
     * Lists ordinary tables across all catalogs and schemas; names starting with sqlite_ are
     * SQLite's internal tables and are excluded.
     */
    private List<String> listTables(DatabaseMetaData meta) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = meta.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                String table = rs.getString("TABLE_NAME");
                if (table != null && !table.startsWith("sqlite_")) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    /**
     * Builds a normalized-name to real-name column map, then scores the table. Example:
     * "auth_users" with uuid, name and password columns scores 20+15 for the name and 50+30+25 for
     * columns, plus at most 100 for rows, so 240 with 500 rows.
     */
    private TableInspection inspectTable(Connection inspectedConnection, DatabaseMetaData meta, String table) throws SQLException {
        Map<String, String> columns = new LinkedHashMap<>();
        try (ResultSet rs = meta.getColumns(null, null, table, "%")) {
            while (rs.next()) {
                String column = rs.getString("COLUMN_NAME");
                if (column != null) {
                    // Two columns that normalize to the same key keep only the later one.
                    columns.put(normalize(column), column);
                }
            }
        }

        if (columns.isEmpty()) {
            return null;
        }

        Map<String, String> mapping = mapByName(columns);
        int score = scoreTableName(table);
        score += mapping.containsKey("password") ? 50 : 0;
        score += mapping.containsKey("uuid") ? 30 : 0;
        score += mapping.containsKey("name") ? 25 : 0;
        score += mapping.containsKey("pin") ? 8 : 0;
        score += mapping.containsKey("email") ? 4 : 0;

        // Value sampling runs only when one of the three core roles is still missing, and its
        // score bonus is added on top.
        if (!mapping.containsKey("uuid") || !mapping.containsKey("name") || !mapping.containsKey("password")) {
            score += inferColumnsFromValues(inspectedConnection, table, columns, mapping);
        }

        // A table is rejected unless it has a password column and at least one of uuid or name, so
        // it can be both identified and migrated.
        if (!mapping.containsKey("password") || (!mapping.containsKey("uuid") && !mapping.containsKey("name"))) {
            return null;
        }

        // Count errors give 0, which adds nothing; the cap keeps a huge table from outweighing
        // better-named column matches.
        int rows = countRows(inspectedConnection, table);
        if (rows > 0) {
            score += Math.min(rows, 100);
        }

        return new TableInspection(mapping, score);
    }

    /**
     * Each role is looked up independently, so one column can end up in two roles if its name is
     * in two alias lists.
     */
    private Map<String, String> mapByName(Map<String, String> columns) {
        Map<String, String> mapping = new HashMap<>();
        mapFirst(mapping, "uuid", columns, UUID_COLUMNS);
        mapFirst(mapping, "name", columns, NAME_COLUMNS);
        mapFirst(mapping, "password", columns, PASSWORD_COLUMNS);
        mapFirst(mapping, "email", columns, EMAIL_COLUMNS);
        mapFirst(mapping, "ip", columns, IP_COLUMNS);
        mapFirst(mapping, "pin", columns, PIN_COLUMNS);
        mapFirst(mapping, "registered", columns, REGISTERED_COLUMNS);
        return mapping;
    }

    /**
     * Walks aliases in list order and stops at the first that exists, so for uuid a real "uuid"
     * column beats a generic "id".
     */
    private void mapFirst(Map<String, String> mapping, String key, Map<String, String> columns, List<String> aliases) {
        for (String alias : aliases) {
            String column = columns.get(normalize(alias));
            if (column != null) {
                mapping.putIfAbsent(key, column);
                return;
            }
        }
    }

    /**
     * Reads at most 50 rows and files each non-null value, trimmed, under its column name, then
     * guesses roles for columns that are not yet mapped. Returns the bonus score; an SQL error is
     * logged and leaves the score earned so far.
     */
    private int inferColumnsFromValues(Connection inspectedConnection, String table, Map<String, String> columns, Map<String, String> mapping) {
        int score = 0;
        String sql = "SELECT * FROM " + quoteIdentifier(table) + " LIMIT 50";
        try (Statement stmt = inspectedConnection.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {

            ResultSetMetaData meta = rs.getMetaData();
            Map<String, List<String>> samples = new HashMap<>();
            for (String column : columns.values()) {
                samples.put(column, new ArrayList<>());
            }

            while (rs.next()) {
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    if (value != null) {
                        samples.get(meta.getColumnName(i)).add(value.toString().trim());
                    }
                }
            }

            for (Map.Entry<String, List<String>> entry : samples.entrySet()) {
                String column = entry.getKey();
                List<String> values = entry.getValue();
                // Columns already used for any role and columns with only null values are not
                // reconsidered.
                if (values.isEmpty() || mapping.containsValue(column)) {
                    continue;
                }

                // Each column takes at most one role, tried as uuid, then name, then password; a
                // column already mapped by its name keeps that role. This matters because 32 hex
                // digits look both like an undashed UUID and like a hash.
                if (!mapping.containsKey("uuid") && mostly(values, this::looksLikeUuid)) {
                    mapping.put("uuid", column);
                    score += 25;
                } else if (!mapping.containsKey("name") && mostly(values, this::looksLikeUsername)) {
                    mapping.put("name", column);
                    score += 20;
                } else if (!mapping.containsKey("password") && mostly(values, this::looksLikePasswordHash)) {
                    mapping.put("password", column);
                    score += 40;
                }
            }

            // Runs only if neither identifier was found; no score is added, and a column that
            // matches neither pattern stays unmapped.
            for (String alias : FALLBACK_IDENTIFIER_COLUMNS) {
                String column = columns.get(normalize(alias));
                if (column != null && !mapping.containsKey("uuid") && !mapping.containsKey("name")) {
                    List<String> values = samples.getOrDefault(column, Collections.emptyList());
                    if (mostly(values, this::looksLikeUuid)) {
                        mapping.put("uuid", column);
                    } else if (mostly(values, this::looksLikeUsername)) {
                        mapping.put("name", column);
                    }
                }
            }
        } catch (SQLException e) {
            logger.warning("Value inspection failed for table " + table + ": " + e.getMessage());
        }

        return score;
    }

    /**
     * Example: "nlogin_data" contains login and data and scores 23; "players" scores 15;
     * "sessions" scores 0.
     */
    private int scoreTableName(String table) {
        String lower = table.toLowerCase(Locale.ROOT);
        int score = 0;
        if (lower.contains("auth") || lower.contains("login")) {
            score += 20;
        }
        if (lower.contains("user") || lower.contains("account") || lower.contains("player")) {
            score += 15;
        }
        if (lower.contains("data")) {
            score += 3;
        }
        return score;
    }

    /**
     * Any SQL error counts as zero rows, so callers cannot tell an empty table from a failed
     * query.
     */
    private int countRows(Connection inspectedConnection, String table) {
        try (Statement stmt = inspectedConnection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + quoteIdentifier(table))) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            return 0;
        }
    }

    /**
     * Sorting by absolute path gives a stable order, which decides tie-breaks in detectFromFolder.
     */
    private List<File> findDatabaseFiles(File startDir) {
        List<File> files = new ArrayList<>();
        findDatabaseFilesRecursive(startDir, files, new HashSet<>());
        files.sort(Comparator.comparing(File::getAbsolutePath));
        return files;
    }

    private void findDatabaseFilesRecursive(File dir, List<File> files, Set<String> visited) {
        // The visited set holds absolute paths, so the same directory path is never listed twice
        // within one search.
        if (dir == null || !dir.isDirectory() || !visited.add(dir.getAbsolutePath())) {
            return;
        }

        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }

        for (File child : children) {
            if (child.isDirectory()) {
                findDatabaseFilesRecursive(child, files, visited);
            } else if (isDatabaseFile(child)) {
                files.add(child);
            }
        }
    }

    private boolean isDatabaseFile(File file) {
        String lower = file.getName().toLowerCase(Locale.ROOT);
        return DATABASE_EXTENSIONS.stream().anyMatch(lower::endsWith);
    }

    /**
     * A blank-only or empty list never matches. Example: 7 non-blank values need 3 matches, since
     * 7/2 is 3; a single value needs 1.
     */
    private boolean mostly(List<String> values, ValuePredicate predicate) {
        int checked = 0;
        int matched = 0;
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            checked++;
            if (predicate.matches(value)) {
                matched++;
            }
        }
        return checked > 0 && matched >= Math.max(1, checked / 2);
    }

    private interface ValuePredicate {
        boolean matches(String value);
    }

    /**
     * Accepts the dashed 8-4-4-4-12 hex form or 32 hex digits without dashes, in any case.
     */
    private boolean looksLikeUuid(String value) {
        String trimmed = value.trim();
        return trimmed.matches("(?i)^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
            || trimmed.matches("(?i)^[0-9a-f]{32}$");
    }

    /**
     * Accepts 3 to 16 letters, digits or underscores, the usual player-name shape.
     */
    private boolean looksLikeUsername(String value) {
        return value.matches("^[A-Za-z0-9_]{3,16}$");
    }

    /**
     * Accepts bcrypt and argon2 prefixes, hex strings of 32, 64 or 128 digits, or any value over
     * 30 characters containing a dollar sign.
     */
    private boolean looksLikePasswordHash(String value) {
        String trimmed = value.trim();
        return trimmed.startsWith("$2a$")
            || trimmed.startsWith("$2b$")
            || trimmed.startsWith("$2y$")
            || trimmed.startsWith("$argon2")
            || trimmed.matches("(?i)^[a-f0-9]{32}$")
            || trimmed.matches("(?i)^[a-f0-9]{64}$")
            || trimmed.matches("(?i)^[a-f0-9]{128}$")
            || (trimmed.contains("$") && trimmed.length() > 30);
    }

    /**
     * Lower-cases and drops every non-alphanumeric character, e.g. "Player-UUID" becomes
     * "playeruuid"; null gives an empty string.
     */
    private String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Returns the first non-blank value in path order, or null when none is set.
     */
    private String firstString(FileConfiguration config, String... paths) {
        for (String path : paths) {
            String value = config.getString(path);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /**
     * The first path present decides, even if its value is not an integer, in which case getInt
     * returns the fallback.
     */
    private int firstInt(FileConfiguration config, int fallback, String... paths) {
        for (String path : paths) {
            if (config.contains(path)) {
                return config.getInt(path, fallback);
            }
        }
        return fallback;
    }

    /**
     * Wraps the name in double quotes and doubles any inner quote, so my"tbl becomes "my""tbl".
     */
    private String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    public boolean isFound() {
        return found;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns a copy, so callers cannot alter the mapping the query methods use.
     */
    public Map<String, String> getColumnMapping() {
        return new HashMap<>(columnMapping);
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public String getPluginName() {
        return pluginName;
    }

    /**
     * A uuid column is preferred over a name column when both were mapped.
     */
    public String getIdentifierType() {
        if (columnMapping.containsKey("uuid")) {
            return "uuid";
        }
        if (columnMapping.containsKey("name")) {
            return "username";
        }
        return "unknown";
    }

    public File getPluginFolder() {
        return pluginFolder;
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * One query with LIMIT Integer.MAX_VALUE and offset 0, so the whole table is loaded into
     * memory at once.
     */
    public List<Map<String, Object>> getAllPlayers() {
        return getPlayersBatch(Integer.MAX_VALUE, 0);
    }

    /**
     * Each row is a map keyed by the table's own column names, not by role keys. On an SQL error
     * the rows read so far are returned after logging; before detection the list is empty.
     */
    public List<Map<String, Object>> getPlayersBatch(int limit, int offset) {
        if (!found || connection == null) return new ArrayList<>();
        List<Map<String, Object>> players = new ArrayList<>();
        String sql = "SELECT * FROM " + quoteIdentifier(tableName) + " LIMIT ? OFFSET ?";
        
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, limit);
            stmt.setInt(2, offset);
            try (ResultSet rs = stmt.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> data = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        data.put(meta.getColumnName(i), rs.getObject(i));
                    }
                    players.add(data);
                }
            }
        } catch (SQLException e) {
            logger.warning("Migration batch query failed: " + e.getMessage());
        }
        return players;
    }

    /**
     * Counts the table on each call instead of caching, and returns 0 before a successful detect()
     * or after close().
     */
    public int getPlayerCount() {
        if (!found || connection == null) {
            return 0;
        }
        return countRows(connection, tableName);
    }

    /**
     * Looks up only by the mapped uuid column; a table that was identified by name alone always
     * yields false.
     */
    public boolean playerExists(String uuid) {
        if (!found || connection == null || !columnMapping.containsKey("uuid")) return false;
        String uuidCol = columnMapping.get("uuid");
        String sql = "SELECT 1 FROM " + quoteIdentifier(tableName) + " WHERE " + quoteIdentifier(uuidCol) + " = ? LIMIT 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            logger.warning("Source player existence check failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns null when the uuid or password role is missing, when no row matches, or on SQL
     * error.
     */
    public String getPasswordHash(String uuid) {
        if (!found || connection == null || !columnMapping.containsKey("uuid") || !columnMapping.containsKey("password")) {
            return null;
        }
        String sql = "SELECT " + quoteIdentifier(columnMapping.get("password"))
            + " FROM " + quoteIdentifier(tableName)
            + " WHERE " + quoteIdentifier(columnMapping.get("uuid")) + " = ? LIMIT 1";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            logger.warning("Source hash lookup failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * The field is cleared even when closing fails, so later queries return their empty defaults
     * instead of using a broken connection.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.warning("Source database close failed: " + e.getMessage());
        } finally {
            connection = null;
        }
    }

    /**
     * Intermediate result for one table: its role mapping and total score.
     */
    private static final class TableInspection {
        private final Map<String, String> columnMapping;
        private final int score;

        private TableInspection(Map<String, String> columnMapping, int score) {
            this.columnMapping = columnMapping;
            this.score = score;
        }
    }

    /**
     * A candidate source; connection may be shared with other candidates from the same database,
     * so close() is only called on candidates whose connection is no longer needed.
     */
    private static final class Detection {
        private final Connection connection;
        private final String databaseType;
        private final String databasePath;
        private final File pluginFolder;
        private final String tableName;
        private final Map<String, String> columnMapping;
        private final int score;

        private Detection(Connection connection, String databaseType, String databasePath, File pluginFolder,
                          String tableName, Map<String, String> columnMapping, int score) {
            this.connection = connection;
            this.databaseType = databaseType;
            this.databasePath = databasePath;
            this.pluginFolder = pluginFolder;
            this.tableName = tableName;
            this.columnMapping = columnMapping;
            this.score = score;
        }

        /**
         * Close errors are ignored because the candidate is being discarded anyway.
         */
        private void close() {
            try {
                if (connection != null && !connection.isClosed()) {
                    connection.close();
                }
            } catch (SQLException ignored) {
            }
        }
    }
}
