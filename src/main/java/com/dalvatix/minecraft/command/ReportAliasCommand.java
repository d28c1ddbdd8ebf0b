/*
 * Runs the report alias command. The sender must hold dalvatix.report and pass zero or one
 * argument, and the plugin must return a report service. The optional target name is then handed
 * to ReportService.submitBareClaim. The config is fetched on each call rather than kept in a
 * field.
 */
package com.dalvatix.minecraft.command;

import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.config.PluginConfig;
import com.dalvatix.minecraft.service.ReportService;
import com.dalvatix.minecraft.util.MessageUtil;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class ReportAliasCommand implements CommandExecutor, TabCompleter {

    private final DalvaTixPlugin plugin;

    public ReportAliasCommand(DalvaTixPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command,
                             String label, String[] args) {
        PluginConfig config = plugin.getPluginConfig();

        if (!sender.hasPermission("dalvatix.report")) {
            sender.sendMessage(
                    MessageUtil.prefixed(config.getMessages().getPrefix(),
                            config.getMessages().getNoPermission()));
            return true;
        }

        // Each rejection returns true, so Bukkit treats the command as handled and does not print
        // the usage line. Two or more arguments, such as "/report Steve cheating", are refused
        // here.
        if (args.length != 0 && args.length != 1) {
            sender.sendMessage(
                    MessageUtil.prefixed(config.getMessages().getPrefix(),
                            config.getMessages().getInvalidUsageAlias()));
            return true;
        }

        ReportService reportService = plugin.getReportService();
        // The plugin can return no service. Replying with the setup message avoids dereferencing a
        // null reference.
        if (reportService == null) {
            sender.sendMessage(MessageUtil.prefixed(
                    config.getMessages().getPrefix(),
                    config.getMessages().getSetupIncomplete()));
            return true;
        }

        // With no argument the target is null, so submitBareClaim gets either one name or none.
        // Its boolean is returned to Bukkit unchanged.
        String targetName = (args.length == 1) ? args[0] : null;
        return reportService.submitBareClaim(sender, targetName);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        // Only the first argument position is completed. Every later position gets an empty list,
        // which shows no suggestions.
        if (args.length == 1) {
            // null lets the server suggest online player names
            return null;
        }
        return List.of();
    }
}
