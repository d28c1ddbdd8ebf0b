package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in: fired when a player types a command, before it runs.
 */
public final class PlayerCommandPreprocessEvent extends PlayerEvent {

    private String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
