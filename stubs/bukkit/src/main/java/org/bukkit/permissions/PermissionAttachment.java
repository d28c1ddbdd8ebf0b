package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in: permission nodes a plug-in sets on one player; they win over the nodes' defaults.
 */
public final class PermissionAttachment {

    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public synchronized void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(java.util.Locale.ROOT), value);
    }

    public synchronized Map<String, Boolean> getPermissions() {
        return Map.copyOf(permissions);
    }
}
