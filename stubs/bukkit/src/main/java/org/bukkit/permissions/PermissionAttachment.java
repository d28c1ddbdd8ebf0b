package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in: permission nodes a plug-in sets on one player; they win over the nodes' defaults.
 */
public final class PermissionAttachment {

    private final Plugin plugin;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(Plugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(java.util.Locale.ROOT), value);
    }

    public synchronized Map<String, Boolean> getPermissions() {
        return Map.copyOf(permissions);
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
