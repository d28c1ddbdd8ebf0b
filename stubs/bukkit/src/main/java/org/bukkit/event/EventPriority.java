package org.bukkit.event;

/**
 * Stand-in: handler order, LOWEST first and MONITOR last.
 */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
