package org.bukkit.event;

/**
 * Stand-in: an event a listener can cancel, stopping what it stands for.
 */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
