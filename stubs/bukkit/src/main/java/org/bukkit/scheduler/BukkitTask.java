/*
 * Lacks Bukkit's task id, owner and isSync.
 */
package org.bukkit.scheduler;

/**
 * Stand-in: a scheduled task; cancel() stops any further run.
 */
public final class BukkitTask {

    final Runnable runnable;
    final boolean async;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Runnable runnable, boolean async, long nextTick, long period) {
        this.runnable = runnable;
        this.async = async;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
