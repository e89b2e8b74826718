// Stand-in for the Bukkit API (stubs/): the running server, as plugins see it.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: players, plugins, scheduler and console. */
public interface Server {
    /** The players online now (a snapshot). */
    Collection<? extends Player> getOnlinePlayers();

    /** The online player with this name, ignoring case, or null. */
    Player getPlayer(String name);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** A chest-like inventory; size must be a multiple of 9 from 9 to 54. */
    Inventory createInventory(InventoryHolder owner, int size, String title);

    Logger getLogger();

    ConsoleCommandSender getConsoleSender();

    /** The plugin command with this name or alias, or null. */
    PluginCommand getPluginCommand(String name);

    /** True on the main server thread. */
    boolean isPrimaryThread();
}
