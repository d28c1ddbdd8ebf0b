package org.bukkit;

import java.util.UUID;

/**
 * Stand-in: a player the server has seen, online or not.
 */
public interface OfflinePlayer {

    UUID getUniqueId();

    /** Null for a player the server has never seen. */
    String getName();
}
