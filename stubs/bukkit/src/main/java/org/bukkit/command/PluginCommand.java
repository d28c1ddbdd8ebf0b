package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in: a command a plug-in declares in its plugin.yml, run by the executor it sets.
 */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws a CommandException for a disabled plug-in and sends the command's own
        // permission message when one is set; this stub does neither.
        if (!testPermissionSilent(sender)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        // Bukkit never reaches this case, since a command without an executor runs its owning
        // plug-in.
        if (executor == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        boolean handled = executor.onCommand(sender, this, label, args);
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    /** Null lets the server offer online player names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit also asks an executor that is a TabCompleter, and lists player names itself
        // instead of returning null.
        return tabCompleter == null ? null : tabCompleter.onTabComplete(sender, this, alias, args);
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }
}
