/*
 * Records sanctions issued through ordinary commands by watching both player and console commands
 * at MONITOR priority. Player commands first pass mayRun, so a command the player lacks permission
 * for is not recorded. Console commands skip that check and are attributed to "Console". Both
 * handlers then go through capture, which parses the text with SanctionCommandParser using the
 * configured command-to-action map and the current time. enqueue then stores the record as JSON in
 * the outbox under its externalId.
 */
package com.dalvatix.minecraft.listener;

import com.dalvatix.libs.gson.Gson;
import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.config.PluginConfig;
import com.dalvatix.minecraft.model.SanctionRecord;
import com.dalvatix.minecraft.service.SanctionCommandParser;
import com.dalvatix.minecraft.storage.SanctionOutboxRepository;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Observes player and console commands and queues the sanctions parsed from
 * them using the configured command-to-action map. Priority MONITOR with
 * ignoreCancelled=true so only commands that were not cancelled are recorded.
 */
public final class PunishmentCommandListener implements Listener {
    private final DalvaTixPlugin plugin;
    private final Gson gson = new Gson();

    public PunishmentCommandListener(DalvaTixPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        if (!mayRun(player, event.getMessage())) {
            return;
        }
        capture(event.getMessage(), player.getName());
    }

    /**
     * The label is the first word, with one leading slash removed and lowercased, and a blank
     * command is rejected. If a plugin command matches the label, its silent permission test
     * decides. Otherwise the vanilla node is built from the text after any colon: "/minecraft:kick
     * Steve" checks "minecraft.command.kick". Without a colon, indexOf gives -1, so the whole
     * label is used.
     */
    private static boolean mayRun(Player player, String rawCommand) {
        String trimmed = rawCommand.trim();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        int space = trimmed.indexOf(' ');
        String label = (space < 0 ? trimmed : trimmed.substring(0, space)).toLowerCase(Locale.ROOT);
        if (label.isEmpty()) {
            return false;
        }
        PluginCommand command = Bukkit.getPluginCommand(label);
        if (command != null) {
            return command.testPermissionSilent(player);
        }
        int colon = label.indexOf(':');
        return player.hasPermission("minecraft.command." + label.substring(colon + 1));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsoleCommand(ServerCommandEvent event) {
        // No permission check applies here, since the console runs every command.
        capture(event.getCommand(), "Console");
    }

    /**
     * Does nothing while the plugin config is unavailable or when the parser yields no record for
     * the command text.
     */
    private void capture(String rawCommand, String moderatorName) {
        PluginConfig config = plugin.getPluginConfig();
        if (config == null) {
            return;
        }
        PluginConfig.SanctionCaptureConfig capture = config.getSanctionCapture();
        Map<String, String> actionByCommand = capture.getCommandActionMap();
        SanctionRecord record = SanctionCommandParser.parse(rawCommand, actionByCommand, moderatorName, System.currentTimeMillis());
        if (record == null) {
            return;
        }
        enqueue(record);
    }

    /**
     * A missing repository skips the insert silently, while an insert failure is logged at WARNING
     * and the command itself is unaffected.
     */
    private void enqueue(SanctionRecord record) {
        SanctionOutboxRepository repository = plugin.getSanctionOutboxRepository();
        if (repository == null) {
            return;
        }
        try {
            repository.insert(gson.toJson(record), record.externalId());
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to enqueue command sanction: " + exception.getMessage(), exception);
        }
    }
}
