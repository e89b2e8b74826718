// Stand-in server (stubs/): the scheduler: a main thread ticking 20 times a second, and a pool.
package standin;

import java.util.*;
import java.util.concurrent.*;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The main thread runs jobs (console lines, {@link #callSync}) as they come and due sync tasks at
 * each tick; async tasks run on a pool. All task state is guarded by this object's monitor.
 */
final class StandInScheduler implements BukkitScheduler {
    private static final long TICK = 50_000_000L;
    private final StandInServer server;
    private final Thread main = new Thread(this::loop, "Server thread");
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task thread");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, Task> tasks = new LinkedHashMap<>();
    private final ArrayDeque<FutureTask<?>> jobs = new ArrayDeque<>();
    private int pendingJobs;
    private long tick;
    private int nextId = 1;
    private volatile boolean running = true;

    StandInScheduler(StandInServer server) {
        this.server = server;
        main.setDaemon(true);
    }

    void start() { main.start(); }

    boolean isPrimaryThread() { return Thread.currentThread() == main; }

    private void loop() {
        long nextTick = System.nanoTime() + TICK;
        while (running) {
            FutureTask<?> job;
            synchronized (this) {
                job = jobs.poll();
                long wait = nextTick - System.nanoTime();
                if (job == null && wait > 0) {
                    try {
                        TimeUnit.NANOSECONDS.timedWait(this, wait);
                    } catch (InterruptedException e) {
                        // the loop checks running again
                    }
                    continue;
                }
            }
            if (job != null) {
                job.run();
                synchronized (this) {
                    pendingJobs--;
                    notifyAll();
                }
                continue;
            }
            nextTick = Math.max(nextTick + TICK, System.nanoTime());
            tick();
        }
    }

    private void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.values().stream().filter(t -> !t.running && t.next <= tick).forEach(due::add);
            notifyAll();
        }
        due.sort(Comparator.comparingLong((Task t) -> t.next).thenComparingInt(t -> t.id));
        due.forEach(t -> {
            if (t.sync) {
                run(t);
            } else {
                startAsync(t);
            }
        });
    }

    private void startAsync(Task t) {
        synchronized (this) {
            if (t.cancelled || t.running || !running) {
                return;
            }
            t.running = true;
        }
        pool.execute(() -> run(t));
    }

    /** Runs the task on this thread. */
    private void run(Task t) {
        synchronized (this) {
            if (t.cancelled || !running) {
                finish(t);
                return;
            }
            t.running = true;
            t.executing = true;
        }
        try {
            t.body.run();
        } catch (Throwable e) {
            server.taskFailed(t, e);
        } finally {
            synchronized (this) {
                t.running = false;
                t.executing = false;
                t.ran = true;
                if (t.period < 0 || t.cancelled || !running) {
                    finish(t);
                } else {
                    t.next = tick + t.period;
                }
                notifyAll();
            }
        }
    }

    private void finish(Task t) {
        t.running = false;
        t.done = true;
        tasks.remove(t.id);
        notifyAll();
    }

    private synchronized void cancel(Task t) {
        if (!t.done && !t.cancelled) {
            t.cancelled = true;
            if (!t.running) {
                finish(t);
            }
        }
    }

    /** Schedules a task; a null owner marks the server's own work; period -1 runs it once. */
    Task add(Plugin owner, Runnable body, boolean sync, long delay, long period) {
        if (body == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        Task t;
        synchronized (this) {
            if (!running) {
                throw new IllegalStateException("The server has stopped");
            }
            t = new Task(nextId++, owner, body, sync, period);
            t.next = tick + Math.max(1, delay);
            t.eager = delay <= 0;
            tasks.put(t.id, t);
        }
        if (!sync && delay <= 0) {
            startAsync(t);
        }
        return t;
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        // A null or disabled plugin gives IllegalStateException in this stub, whereas CraftBukkit
        // throws IllegalArgumentException for a null plugin and IllegalPluginAccessException for a
        // disabled one.
        if (plugin == null || !plugin.isEnabled()) {
            throw new IllegalStateException("Tasks need an enabled plugin, not " + plugin);
        }
        return add(plugin, body, sync, delay, period);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Every period below 1 becomes 1 in this stub, so a negative period repeats each tick,
        // whereas CraftBukkit turns only 0 into 1 and runs a task with a negative period once; the
        // async timer below does the same.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        Task t = tasks.get(taskId);
        if (t != null) {
            cancel(t);
        }
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        new ArrayList<>(tasks.values()).stream().filter(t -> t.owner == plugin).forEach(this::cancel);
    }

    @Override
    public synchronized boolean isCurrentlyRunning(int taskId) {
        Task t = tasks.get(taskId);
        return t != null && t.executing;
    }

    /** Runs the callable on the main thread (directly when already on it) and returns its result. */
    <T> T callSync(Callable<T> callable) {
        FutureTask<T> job = new FutureTask<>(callable);
        if (isPrimaryThread()) {
            job.run();
        } else {
            synchronized (this) {
                if (!running) {
                    throw new IllegalStateException("The server has stopped");
                }
                jobs.add(job);
                pendingJobs++;
                notifyAll();
            }
        }
        try {
            return job.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error r) {
                throw r;
            }
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("The main thread did not run the job: " + e, e);
        }
    }

    private boolean busy(Task t) {
        return t.running || t.period < 0 || t.eager && !t.ran;
    }

    /**
     * Waits until no job, no one-shot task and no running task is left (a timer started without
     * delay counts until its first run), and that holds over a tick; throws after the timeout.
     */
    synchronized void awaitIdle(long timeoutMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        long idleAt = -1;
        while (running) {
            List<String> busy = new ArrayList<>();
            if (pendingJobs > 0) {
                busy.add(pendingJobs + " main-thread job(s)");
            }
            tasks.values().stream().filter(this::busy).forEach(t -> busy.add(t.toString()));
            if (!busy.isEmpty()) {
                idleAt = -1;
            } else if (idleAt < 0) {
                idleAt = tick;
            } else if (tick > idleAt) {
                return;
            }
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new IllegalStateException("Still busy after " + timeoutMillis / 1000 + " s: " + busy);
            }
            try {
                TimeUnit.NANOSECONDS.timedWait(this, Math.min(left, TICK));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for the server");
            }
        }
    }

    /** Cancels every task and job, stops the main thread and the pool. */
    void shutdown() {
        synchronized (this) {
            running = false;
            new ArrayList<>(tasks.values()).forEach(this::cancel);
            jobs.forEach(j -> j.cancel(false));
            pendingJobs -= jobs.size();
            jobs.clear();
            notifyAll();
        }
        try {
            if (!isPrimaryThread()) {
                main.join(5000);
            }
            pool.shutdownNow();
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A scheduled task. */
    final class Task implements BukkitTask {
        final int id;
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long next;
        boolean eager;
        boolean running;
        /** The body runs now (running is also set while an async task waits for a pool thread). */
        boolean executing;
        boolean ran;
        boolean done;
        volatile boolean cancelled;

        Task(int id, Plugin owner, Runnable body, boolean sync, long period) {
            this.id = id;
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() { return id; }

        @Override
        public Plugin getOwner() { return owner; }

        @Override
        public boolean isSync() { return sync; }

        @Override
        public boolean isCancelled() { return cancelled; }

        @Override
        public void cancel() { StandInScheduler.this.cancel(this); }

        @Override
        public String toString() {
            return "task #" + id + " of " + (owner == null ? "the server" : owner.getName())
                + (sync ? " (sync" : " (async") + (period > 0 ? " timer" : "") + (running ? ", running)" : ")");
        }
    }
}
