// Stand-in for the Bukkit API (stubs/): runs tasks on the main thread or a thread pool.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Sync tasks run on the main thread (20 ticks a second), async ones on a pool; times in ticks. */
public interface BukkitScheduler {
    /** Runs on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    /** Runs on a pool thread at once. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Cancels the task with this id; unknown or finished ids are ignored. */
    void cancelTask(int taskId);

    void cancelTasks(Plugin plugin);

    boolean isCurrentlyRunning(int taskId);
}
