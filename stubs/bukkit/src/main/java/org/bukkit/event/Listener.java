package org.bukkit.event;

/**
 * Stand-in: marks a class whose {@link EventHandler} methods receive events.
 */
public interface Listener {
}
