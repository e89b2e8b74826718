// Stand-in for the Bukkit API (stubs/): a task that can schedule and cancel itself.
package org.bukkit.scheduler;

import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** A Runnable that may be scheduled once and then cancelled from inside or outside. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    private synchronized BukkitTask schedule(Function<BukkitScheduler, BukkitTask> how) {
        if (task != null) {
            throw new IllegalStateException("Already scheduled as task " + task.getTaskId());
        }
        return task = how.apply(Bukkit.getScheduler());
    }

    /**
     * Unlike Bukkit's BukkitRunnable, this stub has no runTaskLater or runTaskLaterAsynchronously,
     * so only these four scheduling methods exist.
     */
    public BukkitTask runTask(Plugin plugin) {
        return schedule(s -> s.runTask(plugin, this));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return schedule(s -> s.runTaskAsynchronously(plugin, this));
    }

    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return schedule(s -> s.runTaskTimer(plugin, this, delay, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        return schedule(s -> s.runTaskTimerAsynchronously(plugin, this, delay, period));
    }

    private synchronized BukkitTask task() {
        if (task == null) {
            throw new IllegalStateException("Not scheduled yet");
        }
        return task;
    }

    public void cancel() { task().cancel(); }

    public boolean isCancelled() { return task().isCancelled(); }

    public int getTaskId() { return task().getTaskId(); }
}
