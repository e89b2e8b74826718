// Stand-in for the Bukkit API (stubs/): plugins and event dispatch.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Finds plugins, registers listeners and fires events. */
public interface PluginManager {
    /** Registers every {@code @EventHandler} method of the listener for the (enabled) plugin. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Calls the event's handlers in priority order, on the calling thread. */
    void callEvent(Event event);

    /** The loaded plugin with this name, or null. */
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    /** onDisable, then the plugin's tasks and listeners are removed. */
    void disablePlugin(Plugin plugin);

    boolean isPluginEnabled(String name);
}
