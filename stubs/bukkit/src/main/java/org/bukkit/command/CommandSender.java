package org.bukkit.command;

/**
 * Stand-in: whoever can send a command, a player or the console.
 */
public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String node);

    boolean isOp();
}
