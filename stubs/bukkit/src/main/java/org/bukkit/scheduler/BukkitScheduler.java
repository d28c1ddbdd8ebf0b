/*
 * A class where Bukkit's scheduler is an interface; runTask and its variants ignore their plugin
 * argument, while Bukkit rejects a null or disabled plugin, and start, stop and runAsync have no
 * Bukkit counterpart.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in: a main thread that ticks 20 times a second and runs the synchronous tasks due on each
 * tick, and a thread pool for the asynchronous ones. Delays and periods are in ticks.
 */
public final class BukkitScheduler {

    private static final long TICK_MILLIS = 50L;

    private final Server server;
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;
    private volatile Thread mainThread;
    private volatile boolean running;

    public BukkitScheduler(Server server) {
        this.server = server;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, false, 0L, 0L);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        BukkitTask scheduled = new BukkitTask(task, true, 0L, 0L);
        runAsync(() -> {
            if (!scheduled.isCancelled()) {
                task.run();
            }
        });
        return scheduled;
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 becomes 1; in Bukkit a negative period runs the task once.
        return schedule(task, false, delay, Math.max(1L, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, Math.max(1L, period));
    }

    /** Runs on a pool thread, logging what the task throws. */
    public void runAsync(Runnable task) {
        pool.execute(() -> guarded(task));
    }

    private synchronized BukkitTask schedule(Runnable runnable, boolean async, long delay, long period) {
        // A delay of 0 still waits for the next tick, as on a real server.
        BukkitTask task = new BukkitTask(runnable, async, currentTick + Math.max(1L, delay), period);
        tasks.add(task);
        return task;
    }

    /** Starts the main thread. */
    public void start() {
        running = true;
        mainThread = new Thread(() -> {
            while (running) {
                long started = System.currentTimeMillis();
                tick();
                long rest = TICK_MILLIS - (System.currentTimeMillis() - started);
                if (rest > 0) {
                    try {
                        Thread.sleep(rest);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Server thread");
        mainThread.start();
    }

    /** Stops the main thread after its current tick and the pool after its running tasks. */
    public void stop() {
        running = false;
        if (mainThread != null && mainThread != Thread.currentThread()) {
            try {
                mainThread.join(2000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask task : tasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                }
            }
            for (BukkitTask task : due) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        for (BukkitTask task : due) {
            if (task.isCancelled()) {
                continue;
            }
            if (task.async) {
                runAsync(task.runnable);
            } else {
                guarded(task.runnable);
            }
        }
    }

    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            server.getLogger().log(Level.WARNING, "A scheduled task threw an exception", t);
        }
    }
}
