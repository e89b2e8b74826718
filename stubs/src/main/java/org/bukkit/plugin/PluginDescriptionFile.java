// Stand-in for the Bukkit API (stubs/): the contents of a plugin's plugin.yml.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/** Name, main class, version, depend, commands and permissions from plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
    private final Map<String, Map<?, ?>> permissions = new LinkedHashMap<>();

    /** Parses plugin.yml; name and main are required. */
    public PluginDescriptionFile(Reader reader) throws IOException {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(reader);
        name = yml.getString("name");
        main = yml.getString("main");
        version = yml.getString("version", "");
        depend = yml.get("depend") instanceof List<?> l ? l.stream().map(Object::toString).toList() : List.of();
        if (name == null || main == null || !name.matches("[A-Za-z0-9 _.-]+")) {
            throw new IOException("plugin.yml needs a valid 'name' and a 'main'");
        }
        sections(yml.get("commands"), commands);
        sections(yml.get("permissions"), permissions);
    }

    private static void sections(Object raw, Map<String, Map<?, ?>> into) {
        if (raw instanceof Map<?, ?> m) {
            m.forEach((k, v) -> into.put(k.toString(), v instanceof Map<?, ?> s ? s : Map.of()));
        }
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    /** The names of the plugins this one needs, loaded and enabled before it. */
    public List<String> getDepend() { return depend; }

    /** "Name vVersion". */
    public String getFullName() { return name + " v" + version; }

    /** Command name to its settings (usage, aliases, permission, permission-message...). */
    public Map<String, Map<?, ?>> getCommands() { return commands; }

    /** Permission node to its settings (default, children). */
    public Map<String, Map<?, ?>> getPermissions() { return permissions; }
}
