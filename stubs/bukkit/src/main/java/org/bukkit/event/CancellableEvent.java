package org.bukkit.event;

/**
 * Stand-in: the cancelled flag shared by the cancellable events.
 */
public abstract class CancellableEvent extends Event implements Cancellable {

    private volatile boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
