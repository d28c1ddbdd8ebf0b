/*
 * Reads per-player permission lists once, when the object is built, and applies them when a player
 * whose name is listed joins. The map is final and only assigned in the constructor, so later
 * edits to the file have no effect on this instance.
 */
package com.dalvatix.minecraft.service;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Test fixture: grants Bukkit permission nodes to players by name, read from
 * the {@code perms} section of a {@code test-perms.yml} file in the plugin's
 * data folder. Nodes prefixed with {@code -} are set to false.
 *
 * Without the file (or the section) no permissions are applied. Permissions
 * are attached on {@link PlayerJoinEvent}.
 */
public final class TestPermissionsLoader implements Listener {
    private final JavaPlugin plugin;
    private final Logger logger;
    /**
     * Keys are player names exactly as written in the YAML; the join lookup is a plain map get, so
     * a name differing only in case does not match.
     */
    private final Map<String, List<String>> permsByName;

    public TestPermissionsLoader(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        // load() reads the plugin and logger fields, so both must be assigned before this call.
        this.permsByName = load();
    }

    private Map<String, List<String>> load() {
        File file = new File(plugin.getDataFolder(), "test-perms.yml");
        if (!file.exists()) {
            return Collections.emptyMap();
        }
        FileConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = cfg.getConfigurationSection("perms");
        if (section == null) {
            return Collections.emptyMap();
        }
        Map<String, List<String>> map = new HashMap<>();
        // getKeys(false) returns only the direct children of perms, so each key is one player name
        // and its value is read as a string list.
        for (String name : section.getKeys(false)) {
            map.put(name, section.getStringList(name));
        }
        // This log line only appears when the perms section exists; a missing file or section
        // returns silently.
        logger.info("[RT_E2E] TestPermissionsLoader loaded " + map.size() + " identity profiles");
        return map;
    }

    public boolean hasEntries() {
        return !permsByName.isEmpty();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        String name = event.getPlayer().getName();
        List<String> nodes = permsByName.get(name);
        if (nodes == null) {
            return;
        }
        PermissionAttachment attachment = event.getPlayer().addAttachment(plugin);
        for (String node : nodes) {
            // A leading dash negates the node: "-example.node" sets "example.node" to false, while
            // "example.node" sets it to true.
            if (node.startsWith("-")) {
                attachment.setPermission(node.substring(1), false);
            } else {
                attachment.setPermission(node, true);
            }
        }
        // Recalculates the player's effective permissions once all nodes from the list have been
        // set on the attachment.
        event.getPlayer().recalculatePermissions();
        logger.info("[RT_E2E] Applied perms to " + name + ": " + nodes);
    }
}
