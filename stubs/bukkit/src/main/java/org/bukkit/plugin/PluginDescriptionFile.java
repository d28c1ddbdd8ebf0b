/*
 * Takes a parsed map unchecked: a missing name, version or main reads as "null", where Bukkit
 * rejects the plugin.yml.
 */
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

/**
 * Stand-in: what a plug-in's plugin.yml declares.
 */
public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public List<String> getSoftDepend() {
        return yaml.get("softdepend") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    /** Command name to its settings (description, usage, permission, aliases). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : Map.of();
    }

    /** Permission node to its settings (default, children). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        return yaml.get("permissions") instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : Map.of();
    }
}
