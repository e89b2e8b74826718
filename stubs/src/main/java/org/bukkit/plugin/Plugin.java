// Stand-in for the Bukkit API (stubs/): a loaded plugin.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/** A plugin as the server and other plugins see it. */
public interface Plugin {
    String getName();

    /** The plugin's own folder: plugins/&lt;name&gt;/ under the server root. */
    File getDataFolder();

    PluginDescriptionFile getDescription();

    FileConfiguration getConfig();

    void reloadConfig();

    void saveConfig();

    void saveDefaultConfig();

    Server getServer();

    Logger getLogger();

    boolean isEnabled();

    void onLoad();

    void onEnable();

    void onDisable();
}
