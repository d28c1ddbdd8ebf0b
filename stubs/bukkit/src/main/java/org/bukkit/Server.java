/*
 * Imitates a Minecraft server inside one process. The join, quit, chat and consoleCommand methods
 * act out what a person does: events go through the plug-in manager and commands go through the
 * command map, and print writes each output line with its colour codes removed.
 */
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in: a plain in-process Minecraft server. It holds the players, the console, the command map,
 * the plug-in manager and the scheduler, and prints what reaches each player and the console.
 */
public class Server {

    private final File root;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Map<UUID, Player> onlinePlayers = new ConcurrentHashMap<>();
    private final Map<UUID, String> seenNames = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler(this);
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        registerVanillaCommand("kick", (sender, args) -> {
            Player target = args.length > 0 ? getPlayerExact(args[0]) : null;
            if (target == null) {
                sender.sendMessage("No player was found");
                return;
            }
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Kicked by an operator";
            target.kickPlayer(reason);
            sender.sendMessage("Kicked " + target.getName() + ": " + reason);
        });
        // Unlike a real server, where /ban keeps the name on a ban list that stops it joining
        // again, this one only kicks the player if online and reports the ban, so the player can
        // join again.
        registerVanillaCommand("ban", (sender, args) -> {
            if (args.length == 0) {
                sender.sendMessage("Usage: /ban <player> [reason]");
                return;
            }
            String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Banned by an operator";
            Player target = getPlayerExact(args[0]);
            if (target != null) {
                target.kickPlayer("You are banned from this server: " + reason);
            }
            sender.sendMessage("Banned " + args[0] + ": " + reason);
        });
    }

    private void registerVanillaCommand(String name, java.util.function.BiConsumer<CommandSender, String[]> action) {
        commandMap.register("minecraft", new Command(name) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                if (!sender.hasPermission("minecraft.command." + name)) {
                    sender.sendMessage("You do not have permission to use this command");
                    return true;
                }
                action.accept(sender, args);
                return true;
            }
        });
    }

    public File getRoot() {
        return root;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** Public so a plug-in can reach it by reflection, as on a real server. */
    public SimpleCommandMap getCommandMap() {
        return commandMap;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers.values());
    }

    public Player getPlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    public Player getPlayerExact(String name) {
        for (Player player : onlinePlayers.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = onlinePlayers.get(id);
        if (online != null) {
            return online;
        }
        String name = seenNames.get(id);
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand pluginCommand ? pluginCommand : null;
    }

    /** Prints one line of server output. */
    public void print(String line) {
        synchronized (out) {
            out.println(ChatColor.stripColor(line));
        }
    }

    // ---- What a person does through the host ----

    /** A player joins with an operator flag and an amount of play time in minutes. */
    public Player join(String name, boolean op, int playMinutes) {
        // Play time is counted in ticks at 20 per second, so 5 minutes gives 6000.
        Player player = new Player(this, name, offlineUuid(name), op, playMinutes * 1200);
        onlinePlayers.put(player.getUniqueId(), player);
        seenNames.put(player.getUniqueId(), name);
        print(name + " joined the game" + (op ? " (operator)" : "") + " with " + playMinutes + " minutes played");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Removes a player; the quit event fires after any open inventory is closed. */
    public void quit(Player player, String reason) {
        if (onlinePlayers.remove(player.getUniqueId()) == null) {
            return;
        }
        player.closeInventory();
        player.markOffline();
        print(player.getName() + " left the game" + (reason == null ? "" : ": " + reason));
        pluginManager.callEvent(new PlayerQuitEvent(player));
    }

    /** A chat line: a leading slash makes it a command, anything else is chat, fired asynchronously. */
    public void chat(Player player, String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, message);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                dispatchCommand(player, event.getMessage().substring(1));
            }
            return;
        }
        scheduler.runAsync(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                for (Player online : getOnlinePlayers()) {
                    online.sendMessage("<" + player.getName() + "> " + event.getMessage());
                }
            }
        });
    }

    /** A command typed at the console. */
    public void consoleCommand(String commandLine) {
        ServerCommandEvent event = new ServerCommandEvent(commandLine);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(console, event.getCommand());
        }
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (sender instanceof ConsoleCommandSender) {
            print("[console] issued: /" + commandLine);
        }
        String[] parts = commandLine.trim().split(" ", -1);
        Command command = commandMap.getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = parts.length == 1 && parts[0].isEmpty() ? new String[0]
                : Arrays.stream(parts, 1, parts.length).filter(s -> !s.isEmpty()).toArray(String[]::new);
        try {
            return command.execute(sender, parts[0], args);
        } catch (RuntimeException e) {
            logger.log(java.util.logging.Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** Completions for a command line as typed, the last word being the one completed. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            for (String label : commandMap.getKnownCommands().keySet()) {
                if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) {
                    labels.add(label);
                }
            }
            labels.sort(null);
            return labels;
        }
        Command command = commandMap.getCommand(parts[0]);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result = command instanceof PluginCommand pluginCommand
                ? pluginCommand.tabComplete(sender, parts[0], args) : null;
        if (result != null) {
            return result;
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(player.getName());
            }
        }
        names.sort(null);
        return names;
    }
}
