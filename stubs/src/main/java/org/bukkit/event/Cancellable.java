// Stand-in for the Bukkit API (stubs/): an event whose action can be stopped.
package org.bukkit.event;

/** An event that listeners may cancel. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
