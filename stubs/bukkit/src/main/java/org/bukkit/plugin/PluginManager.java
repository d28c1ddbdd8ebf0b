/*
 * A class, where Bukkit's PluginManager is an interface; it also loads class folders and registers
 * commands at load, where Bukkit does so on enabling.
 */
package org.bukkit.plugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in: loads plug-ins from jars (or class folders), registers their commands and permission
 * nodes from plugin.yml, and delivers events to their listeners in priority order.
 */
public final class PluginManager {

    private final Server server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, Object>> permissions = new ConcurrentHashMap<>();
    /** One loader for every plug-in, so a plug-in sees the API classes of those it soft-depends on. */
    private final SharedLoader loader = new SharedLoader(PluginManager.class.getClassLoader());

    private record Handler(Listener listener, Method method, EventHandler annotation, Class<?> eventType) {
    }

    /**
     * One loader serves every plug-in; Bukkit gives each plug-in its own class loader.
     */
    private static final class SharedLoader extends URLClassLoader {
        SharedLoader(ClassLoader parent) {
            super(new URL[0], parent);
        }

        void add(File source) throws MalformedURLException {
            addURL(source.toURI().toURL());
        }
    }

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Reads a resource of a plug-in jar or class folder; null when it has none. */
    public static InputStream openResource(File source, String name) throws IOException {
        if (source.isDirectory()) {
            File file = new File(source, name);
            return file.exists() ? Files.newInputStream(file.toPath()) : null;
        }
        try (JarFile jar = new JarFile(source)) {
            var entry = jar.getEntry(name);
            return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
        }
    }

    /** Loads a plug-in, registers its commands and permission nodes, and leaves it disabled. */
    public JavaPlugin loadPlugin(File source) throws IOException, ReflectiveOperationException {
        Map<String, Object> yaml;
        try (InputStream in = openResource(source, "plugin.yml")) {
            if (in == null) {
                throw new IOException(source + " holds no plugin.yml");
            }
            yaml = new Yaml().load(in);
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        loader.add(source);
        Class<?> mainClass = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        File dataFolder = new File(new File(server.getRoot(), "plugins"), description.getName());
        plugin.initialize(server, description, dataFolder, source);
        description.getPermissions().forEach((node, settings) ->
                permissions.put(node.toLowerCase(Locale.ROOT), settings == null ? Map.of() : settings));
        description.getCommands().forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Map<String, Object> options = settings == null ? Map.of() : settings;
            command.setUsage(options.get("usage") == null ? "" : String.valueOf(options.get("usage")));
            command.setPermission(options.get("permission") == null ? null : String.valueOf(options.get("permission")));
            if (options.get("aliases") instanceof List<?> aliases) {
                command.setAliases(aliases.stream().map(String::valueOf).toList());
            }
            plugin.addCommand(command);
            server.getCommandMap().register(description.getName(), command);
        });
        plugins.add(plugin);
        return plugin;
    }

    /** Enables the loaded plug-ins, those without soft dependencies first. */
    public void enablePlugins() {
        List<JavaPlugin> order = new ArrayList<>(plugins);
        // Orders by the count of soft dependencies, not which ones, and never reads depend; Bukkit
        // loads each plug-in after those it depends or soft-depends on.
        order.sort(Comparator.comparingInt(p -> p.getDescription().getSoftDepend().size()));
        for (JavaPlugin plugin : order) {
            server.print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                // isEnabled() is still false inside onEnable; Bukkit sets it before calling
                // onEnable.
                plugin.onEnable();
                plugin.setEnabled(true);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            }
        }
    }

    /** Disables the enabled plug-ins in reverse order. */
    public void disablePlugins() {
        List<JavaPlugin> order = new ArrayList<>(plugins);
        java.util.Collections.reverse(order);
        // Handlers and tasks of disabled plug-ins stay registered; Bukkit unregisters its
        // listeners and cancels its tasks.
        for (JavaPlugin plugin : order) {
            if (plugin.isEnabled()) {
                server.print("[INFO] Disabling " + plugin.getName());
                try {
                    plugin.onDisable();
                } catch (Throwable t) {
                    server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
                }
                plugin.setEnabled(false);
            }
        }
    }

    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored; Bukkit throws for a disabled plug-in and also registers
        // non-public handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, method, annotation, method.getParameterTypes()[0]));
            }
        }
    }

    /** Calls every handler that takes the event, lowest priority first. */
    public void callEvent(Event event) {
        // No thread check; Bukkit throws when a synchronous event is called off the main thread.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.eventType().isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(h -> h.annotation().priority()));
        for (Handler handler : matching) {
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass " + event.getEventName() + " to "
                        + handler.listener().getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.getLogger().log(Level.SEVERE, "Cannot call " + handler.method(), e);
            }
        }
    }

    /** A node's plugin.yml default (true, op, not op, false); nodes nobody declared are op-only. */
    public boolean defaultPermission(String node, boolean op) {
        Map<String, Object> settings = permissions.get(node.toLowerCase(Locale.ROOT));
        String def = settings == null || settings.get("default") == null ? "op"
                : String.valueOf(settings.get("default")).toLowerCase(Locale.ROOT);
        // Only "not op" and "!op" mean not-op; Bukkit also reads "notop", which this treats as op.
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    /** Puts the children of a granted or denied node into the table, recursively. */
    public void putChildren(String node, boolean value, Map<String, Boolean> table) {
        Map<String, Object> settings = permissions.get(node.toLowerCase(Locale.ROOT));
        if (settings != null && settings.get("children") instanceof Map<?, ?> children) {
            for (Map.Entry<?, ?> child : children.entrySet()) {
                String childNode = String.valueOf(child.getKey()).toLowerCase(Locale.ROOT);
                boolean childValue = value == Boolean.TRUE.equals(child.getValue());
                if (!table.containsKey(childNode)) {
                    table.put(childNode, childValue);
                    putChildren(childNode, childValue, table);
                }
            }
        }
    }
}
