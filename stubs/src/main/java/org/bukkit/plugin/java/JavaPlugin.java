// Stand-in for the Bukkit API (stubs/): the base class of a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plugin made by the server from its main class, with a data folder, a config and a logger. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private volatile FileConfiguration config;
    private volatile boolean enabled;

    public JavaPlugin() {
    }

    /** Called once by the server right after construction. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        if (this.server != null) {
            throw new IllegalStateException("Plugin already initialized");
        }
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    /** Called by the server: enabling marks it enabled, then calls onEnable; disabling the reverse. */
    public final void setEnabled(boolean enable) {
        if (enable && !enabled) {
            enabled = true;
            onEnable();
        } else if (!enable && enabled) {
            try {
                onDisable();
            } finally {
                enabled = false;
            }
        }
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final String getName() { return description.getName(); }

    @Override
    public final File getDataFolder() { return dataFolder; }

    @Override
    public final PluginDescriptionFile getDescription() { return description; }

    @Override
    public final Server getServer() { return server; }

    @Override
    public Logger getLogger() { return logger; }

    /** This plugin's command with that name or alias (from plugin.yml), or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand cmd = server.getPluginCommand(name);
        return cmd != null && cmd.getPlugin() == this ? cmd : null;
    }

    /** A file packed with the plugin (in its jar, or on the class path), or null. */
    public InputStream getResource(String path) {
        ClassLoader cl = getClass().getClassLoader();
        URL url = cl instanceof URLClassLoader u ? u.findResource(path) : null;
        url = url != null ? url : cl.getResource(path);
        try {
            URLConnection conn = url == null ? null : url.openConnection();
            if (conn != null) {
                conn.setUseCaches(false);
            }
            return conn == null ? null : conn.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the packed config.yml as defaults. */
    @Override
    public void reloadConfig() {
        FileConfiguration fresh = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                fresh.setDefaults(YamlConfiguration.loadConfiguration(r));
            } catch (IOException e) {
                logger.log(Level.WARNING, "Cannot read the packed config.yml", e);
            }
        }
        config = fresh;
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    /** Copies the packed config.yml into the data folder when it is not there yet. */
    @Override
    public void saveDefaultConfig() {
        File out = new File(dataFolder, "config.yml");
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("No config.yml packed with " + getName());
            }
            if (!out.exists()) {
                dataFolder.mkdirs();
                Files.write(out.toPath(), in.readAllBytes());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out, e);
        }
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
