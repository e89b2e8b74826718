// Stand-in for the Bukkit API (stubs/): a configuration tree read and written as a file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Nested maps addressed by dotted paths ("database.type"). Getters without a default argument
 * fall back to {@link #getDefaults()}; getters with one return it when the path is not set here.
 */
public abstract class FileConfiguration {
    /** The top-level map; sections are nested {@code Map<String, Object>}. */
    protected final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    /** The whole tree as text. */
    public abstract String saveToString();

    /** Replaces the tree with the one parsed from the text. */
    public abstract void loadFromString(String contents) throws IOException;

    public FileConfiguration getDefaults() { return defaults; }

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    /** Writes the tree to the file, creating its folder. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    private synchronized Object find(String path) {
        Object cur = root;
        for (String part : path.split("\\.", -1)) {
            if (!(cur instanceof Map<?, ?> m)) {
                return null;
            }
            cur = m.get(part);
        }
        return cur;
    }

    /** The value at the path, from this tree or else the defaults; null when absent. */
    public Object get(String path) {
        Object v = find(path);
        return v != null || defaults == null ? v : defaults.get(path);
    }

    /** True when the path holds a value here or in the defaults. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Sets the value, creating the sections on the way; null removes it. */
    @SuppressWarnings("unchecked")
    public synchronized void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        Map<String, Object> cur = root;
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(cur.get(parts[i]) instanceof Map)) {
                if (value == null) {
                    return;
                }
                cur.put(parts[i], new LinkedHashMap<String, Object>());
            }
            cur = (Map<String, Object>) cur.get(parts[i]);
        }
        if (value == null) {
            cur.remove(parts[parts.length - 1]);
        } else {
            cur.put(parts[parts.length - 1], value);
        }
    }

    private static String str(Object v, String def) {
        return v == null || v instanceof Map || v instanceof List ? def : v.toString();
    }

    private static boolean bool(Object v, boolean def) {
        if (v instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        return v instanceof Boolean b ? b : def;
    }

    private static long num(Object v, long def) {
        if (v instanceof Number n) {
            return n.longValue();
        }
        try {
            return v instanceof String s ? (long) Double.parseDouble(s.trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public String getString(String path) { return str(get(path), null); }

    public String getString(String path, String def) { return str(find(path), def); }

    public boolean getBoolean(String path) { return bool(get(path), false); }

    public boolean getBoolean(String path, boolean def) { return bool(find(path), def); }

    public int getInt(String path) { return (int) num(get(path), 0); }

    public int getInt(String path, int def) { return (int) num(find(path), def); }

    public long getLong(String path, long def) { return num(find(path), def); }

}
