package org.bukkit.command;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in: the server's commands by label, each also under "prefix:label".
 */
public final class SimpleCommandMap {

    private final Map<String, Command> knownCommands = new ConcurrentHashMap<>();

    /** The live map, as plug-ins reach it by reflection. */
    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    public void register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT);
        // These puts replace earlier commands; Bukkit keeps a taken key unless a main label
        // displaces an alias, leaving the newcomer only its prefixed key.
        knownCommands.put(command.getName().toLowerCase(Locale.ROOT), command);
        knownCommands.put(prefix + ":" + command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) {
            knownCommands.put(alias.toLowerCase(Locale.ROOT), command);
            knownCommands.put(prefix + ":" + alias.toLowerCase(Locale.ROOT), command);
        }
    }

    public Command getCommand(String label) {
        return knownCommands.get(label.toLowerCase(Locale.ROOT));
    }
}
