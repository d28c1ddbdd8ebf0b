package org.bukkit.event.server;

import org.bukkit.event.CancellableEvent;

/**
 * Stand-in: fired when the console types a command, before it runs.
 */
public final class ServerCommandEvent extends CancellableEvent {

    private final String command;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
