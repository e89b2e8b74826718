// Stand-in for the Bukkit API (stubs/): a configuration stored as YAML (via snakeyaml).
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** A {@link FileConfiguration} in YAML block style. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public synchronized String saveToString() {
        DumperOptions opts = new DumperOptions();
        opts.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return root.isEmpty() ? "" : new Yaml(opts).dump(root);
    }

    @Override
    public synchronized void loadFromString(String contents) throws IOException {
        Object data;
        try {
            data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new IOException("Invalid YAML: " + e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new IOException("The YAML top level is not a map");
        }
        root.clear();
        if (data != null) {
            root.putAll(normalize((Map<?, ?>) data));
        }
    }

    /** Copies the map with string keys all the way down. */
    private static Map<String, Object> normalize(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? normalize(m) : v));
        return out;
    }

    /** Loads the file; a missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.isFile()) {
                config.load(file);
            }
        } catch (IOException e) {
            Bukkit.getLogger().warning("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    /** Loads YAML from the reader; unreadable text gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(new BufferedReader(reader).lines().collect(Collectors.joining("\n")));
        } catch (IOException | UncheckedIOException e) {
            Bukkit.getLogger().warning("Cannot load a configuration: " + e.getMessage());
        }
        return config;
    }
}
