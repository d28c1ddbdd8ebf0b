package org.bukkit.command;

import java.util.List;

/**
 * Stand-in: offers completions for a command's last argument; null means online player names.
 */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
