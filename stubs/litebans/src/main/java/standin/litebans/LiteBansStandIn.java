/*
 * Turns the ban, tempban, mute, kick and warn commands into an Entry for the named player, replies
 * to the sender, kicks an online player on ban or kick, then fires the entry to Events listeners;
 * tempban becomes type ban ending after parseDuration, kick and warn end at 0, the rest at -1.
 */
package standin.litebans;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import litebans.api.Entry;
import litebans.api.Events;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in: a plug-in named LiteBans. Its ban, tempban, mute, kick and warn commands make an
 * {@link Entry} for the named player and hand it to the listeners registered with {@link Events}.
 */
public final class LiteBansStandIn extends JavaPlugin implements CommandExecutor {

    private final AtomicLong nextId = new AtomicLong(1);

    @Override
    public void onEnable() {
        for (String name : new String[] {"ban", "tempban", "mute", "kick", "warn"}) {
            getCommand(name).setExecutor(this);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String type = command.getName().equals("tempban") ? "ban" : command.getName();
        int reasonFrom = command.getName().equals("tempban") ? 2 : 1;
        if (args.length < reasonFrom) {
            return false;
        }
        long start = System.currentTimeMillis();
        long end = -1L;
        if (command.getName().equals("tempban")) {
            long millis = parseDuration(args[1]);
            if (millis <= 0) {
                return false;
            }
            end = start + millis;
        } else if (type.equals("kick") || type.equals("warn")) {
            end = 0L;
        }
        String reason = args.length > reasonFrom ? String.join(" ", Arrays.copyOfRange(args, reasonFrom, args.length)) : null;
        Player online = Bukkit.getPlayerExact(args[0]);
        String uuid = (online != null ? online.getUniqueId() : Server.offlineUuid(args[0])).toString();
        Entry entry = new Entry(nextId.getAndIncrement(), type, uuid, reason, sender.getName(), start, end);
        sender.sendMessage("[LiteBans] " + type + " #" + entry.getId() + " on " + args[0]
                + (reason == null ? "" : ": " + reason));
        if (online != null && (type.equals("ban") || type.equals("kick"))) {
            online.kickPlayer(reason == null ? type : reason);
        }
        Events.get().fireEntryAdded(entry);
        return true;
    }

    /** "30s", "10m", "2h", "1d" or "1w" in milliseconds; 0 for anything else. */
    static long parseDuration(String text) {
        if (!text.matches("\\d+[smhdw]")) {
            return 0L;
        }
        long amount = Long.parseLong(text.substring(0, text.length() - 1));
        return amount * switch (text.toLowerCase(Locale.ROOT).charAt(text.length() - 1)) {
            case 's' -> 1_000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            default -> 604_800_000L;
        };
    }
}
