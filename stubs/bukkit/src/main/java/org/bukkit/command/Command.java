/*
 * Holds a command's name, usage, permission and aliases.
 */
package org.bukkit.command;

import java.util.List;

/**
 * Stand-in: a named command in the server's command map.
 */
public abstract class Command {

    private final String name;
    private String usage = "";
    private String permission;
    private List<String> aliases = List.of();

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * Stores an immutable copy and returns nothing, unlike Bukkit, which keeps the given list and
     * returns the command.
     */
    public void setAliases(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
    }

    /** True when the command names no permission or the target holds one of its nodes. */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }
}
