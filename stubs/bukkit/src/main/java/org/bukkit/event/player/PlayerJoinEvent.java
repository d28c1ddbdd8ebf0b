package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in: fired when a player joins.
 */
public final class PlayerJoinEvent extends PlayerEvent {

    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
