package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in: fired when a player types a command, before it runs.
 */
public final class PlayerCommandPreprocessEvent extends PlayerEvent {

    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
