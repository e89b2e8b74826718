// Stand-in for the Bukkit API (stubs/): marks a class holding event handlers.
package org.bukkit.event;

/** A holder of {@link EventHandler} methods. */
public interface Listener {
}
