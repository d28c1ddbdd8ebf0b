package org.bukkit;

/**
 * Stand-in: player statistics; PLAY_ONE_MINUTE counts ticks played.
 */
public enum Statistic {
    PLAY_ONE_MINUTE
}
