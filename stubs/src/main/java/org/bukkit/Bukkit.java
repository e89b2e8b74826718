// Stand-in for the Bukkit API (stubs/): static access to the current server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Static shortcuts to the current {@link Server}. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** Sets, or with null clears, the current server; a later server may replace an earlier one. */
    public static void setServer(Server newServer) { server = newServer; }

    private static Server server() {
        Server s = server;
        if (s == null) {
            throw new IllegalStateException("No server is running");
        }
        return s;
    }

    public static Collection<? extends Player> getOnlinePlayers() { return server().getOnlinePlayers(); }

    public static Player getPlayer(String name) { return server().getPlayer(name); }

    public static Player getPlayer(UUID id) { return server().getPlayer(id); }

    public static Player getPlayerExact(String name) { return server().getPlayerExact(name); }

    public static PluginManager getPluginManager() { return server().getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server().getScheduler(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server().createInventory(owner, size, title);
    }

    /** The server's logger, or the global Java logger when no server runs. */
    public static Logger getLogger() {
        Server s = server;
        return s != null ? s.getLogger() : Logger.getGlobal();
    }

    public static boolean isPrimaryThread() { return server().isPrimaryThread(); }
}
