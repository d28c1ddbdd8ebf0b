/*
 * Bukkit sets this state up when the plug-in is constructed; here initialize must run first, or
 * getName throws.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

/**
 * Stand-in: the base of a plug-in's main class: its data folder plugins/&lt;name&gt;/, its
 * config.yml, its commands, logger and server.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File source;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    /** Called once by the plug-in manager after it creates the instance. */
    public final void initialize(Server server, PluginDescriptionFile description, File dataFolder, File source) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.source = source;
        this.logger = Logger.getLogger(description.getName());
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Only sets the flag; Bukkit's setEnabled also calls onEnable or onDisable when the state
     * changes.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // No defaults are taken from the jar's config.yml, as Bukkit's reloadConfig does.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + dataFolder, e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = PluginManager.openResource(source, "config.yml")) {
            // A jar without config.yml is passed over silently; Bukkit throws
            // IllegalArgumentException there.
            if (in != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }

    /** This plug-in's command of that name, as plugin.yml declares it, whatever the command map holds. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Called by the plug-in manager for each command plugin.yml declares. */
    public final void addCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
    }
}
