package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in: a key scoped to a plug-in, written "namespace:key".
 */
public record NamespacedKey(String namespace, String key) {

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
