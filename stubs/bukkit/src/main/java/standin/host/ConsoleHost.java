package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryView;

/**
 * Stand-in host: a plain Minecraft server on the console. It loads the plug-in jars named on the
 * command line from the current folder as server folder, enables them, ticks the main thread, and
 * reads lines from standard input that act as players and as the console. Type "help" for them.
 */
public final class ConsoleHost {

    private static final String HELP = String.join("\n",
            "Host commands:",
            "  join <name> [op] [minutes]      a player joins, optionally as operator, with minutes played (default 60)",
            "  quit <name>                     the player leaves",
            "  as <name> <text>                the player chats, or runs a command when the text starts with /",
            "  console <command>               the console runs a command (no leading slash)",
            "  click <name> <slot>             the player clicks a slot of the menu open to them",
            "  drag <name> <slot> [slot...]    the player drags an item over slots",
            "  close <name>                    the player closes the menu",
            "  tab <name|console> <line>       tab completions of a command line, e.g. tab Alice /rt ",
            "  stop                            disables the plug-ins and exits");

    private final Server server;

    public ConsoleHost(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: java -jar bukkit-standin-host.jar <plugin.jar> [more plugin jars]");
            System.exit(2);
        }
        Server server = start(new File("."), System.out, Arrays.stream(args).map(File::new).toList());
        ConsoleHost host = new ConsoleHost(server);
        server.print("Ready. Type \"help\" for the host commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!host.handle(line.stripLeading())) {
                break;
            }
        }
        host.stop();
        System.exit(0);
    }

    /** Starts a server in a folder with the given plug-ins enabled and its main thread ticking. */
    public static Server start(File root, PrintStream out, List<File> pluginSources) throws Exception {
        installLogFormat(out);
        Server server = new Server(root, out);
        Bukkit.setServer(server);
        for (File source : pluginSources) {
            server.getPluginManager().loadPlugin(source);
        }
        server.getPluginManager().enablePlugins();
        server.getScheduler().start();
        return server;
    }

    /** One line a record: time, level, the plug-in's name for plug-in loggers, the message. */
    private static void installLogFormat(PrintStream out) {
        LogManager.getLogManager().reset();
        Logger root = Logger.getLogger("");
        ConsoleHandler handler = new ConsoleHandler() {
            {
                setOutputStream(out);
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName();
                String source = name == null || name.isEmpty() || name.contains(".") || name.equals("Minecraft")
                        ? "" : "[" + name + "] ";
                StringBuilder text = new StringBuilder("[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))
                        + " " + record.getLevel() + "] " + source + formatMessage(record) + System.lineSeparator());
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    text.append(trace);
                }
                return text.toString();
            }
        });
        handler.setLevel(Level.INFO);
        root.addHandler(handler);
        root.setLevel(Level.INFO);
    }

    /** Runs one host line on the main thread and waits for it; false after stop. */
    public boolean handle(String line) throws InterruptedException {
        if (line.isBlank()) {
            return true;
        }
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "stop":
                return false;
            case "help":
                server.print(HELP);
                return true;
            default:
                CountDownLatch done = new CountDownLatch(1);
                // The null plugin works because this scheduler ignores it; Bukkit's scheduler
                // rejects a null plugin.
                server.getScheduler().runTask(null, () -> {
                    try {
                        act(words, line);
                    } finally {
                        done.countDown();
                    }
                });
                done.await();
                return true;
        }
    }

    private void act(String[] words, String line) {
        String rest = words.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (words[0]) {
            case "join" -> {
                if (words.length < 2) {
                    server.print("Usage: join <name> [op] [minutes]");
                    return;
                }
                boolean op = Arrays.asList(words).contains("op");
                int minutes = 60;
                for (int i = 2; i < words.length; i++) {
                    if (words[i].matches("\\d+")) {
                        minutes = Integer.parseInt(words[i]);
                    }
                }
                server.join(words[1], op, minutes);
            }
            case "quit" -> withPlayer(words, player -> server.quit(player, null));
            case "as" -> withPlayer(words, player -> server.chat(player, rest));
            case "console" -> server.consoleCommand(line.trim().substring("console".length()).trim());
            case "click" -> withView(words, (player, view) ->
                    server.getPluginManager().callEvent(new InventoryClickEvent(view, Integer.parseInt(words[2]))));
            case "drag" -> withView(words, (player, view) -> {
                Set<Integer> slots = new HashSet<>();
                for (int i = 2; i < words.length; i++) {
                    slots.add(Integer.parseInt(words[i]));
                }
                server.getPluginManager().callEvent(new InventoryDragEvent(view, slots));
            });
            case "close" -> withPlayer(words, Player::closeInventory);
            case "tab" -> {
                CommandSender sender = words.length > 1 && words[1].equals("console")
                        ? server.getConsoleSender() : words.length > 1 ? server.getPlayerExact(words[1]) : null;
                if (sender == null) {
                    server.print("No such player online.");
                    return;
                }
                String typed = line.split(" ", 3).length > 2 ? line.split(" ", 3)[2] : "";
                server.print("[tab " + sender.getName() + "] " + server.tabComplete(sender, typed));
            }
            default -> server.print("Unknown host command. Type \"help\".");
        }
    }

    private void withPlayer(String[] words, java.util.function.Consumer<Player> action) {
        Player player = words.length > 1 ? server.getPlayerExact(words[1]) : null;
        if (player == null) {
            server.print("No such player online.");
            return;
        }
        action.accept(player);
    }

    private void withView(String[] words, java.util.function.BiConsumer<Player, InventoryView> action) {
        withPlayer(words, player -> {
            InventoryView view = player.getOpenInventory();
            if (view == null || words.length < 3) {
                server.print(view == null ? player.getName() + " has no menu open." : "Name the slot(s).");
                return;
            }
            action.accept(player, view);
        });
    }

    /** Disables the plug-ins and stops the main thread. */
    public void stop() {
        List<Player> players = new ArrayList<>(server.getOnlinePlayers());
        players.forEach(player -> server.quit(player, "server stopping"));
        server.getPluginManager().disablePlugins();
        server.getScheduler().stop();
    }
}
