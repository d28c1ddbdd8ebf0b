package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in: fired off the main thread when a player chats.
 */
public final class AsyncPlayerChatEvent extends PlayerEvent {

    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
