// Stand-in for the Bukkit API (stubs/): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task handed to the scheduler. */
public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    /** Stops further runs; a run in progress goes on until it returns. */
    void cancel();
}
