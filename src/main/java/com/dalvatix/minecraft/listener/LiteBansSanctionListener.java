/*
 * Receives LiteBans entry-added events once register() has been called, and turns each new entry
 * into a queued sanction. The punished player's UUID is resolved to a name through the Bukkit
 * offline-player lookup. SanctionMapper then builds a SanctionRecord from the entry and that name,
 * and the record is stored in the outbox as Gson JSON keyed by its externalId. Any exception is
 * logged rather than thrown back into LiteBans.
 */
package com.dalvatix.minecraft.listener;

import com.dalvatix.libs.gson.Gson;
import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.model.SanctionRecord;
import com.dalvatix.minecraft.service.SanctionMapper;
import com.dalvatix.minecraft.storage.SanctionOutboxRepository;

import java.util.UUID;
import java.util.logging.Level;

import litebans.api.Entry;
import litebans.api.Events;

import org.bukkit.Bukkit;

/**
 * Captures sanctions added through LiteBans and queues them in the sanction
 * outbox.
 */
public final class LiteBansSanctionListener extends Events.Listener {
    private final DalvaTixPlugin plugin;
    private final Gson gson = new Gson();

    public LiteBansSanctionListener(DalvaTixPlugin plugin) {
        this.plugin = plugin;
    }

    public void register() {
        Events.get().register(this);
    }

    /**
     * Any runtime exception from LiteBans here is swallowed.
     */
    public void unregister() {
        try {
            Events.get().unregister(this);
        } catch (RuntimeException ignored) {
            // Unregistering is best-effort.
        }
    }

    /**
     * Returns early, queuing nothing, when the name cannot be resolved, when the mapper yields no
     * record, or when the plugin has no outbox repository. Every other failure is logged at
     * WARNING.
     */
    @Override
    public void entryAdded(Entry entry) {
        try {
            String username = resolveUsername(entry.getUuid());
            if (username == null || username.isBlank()) {
                plugin.getLogger().log(Level.FINE,
                    "Skipping LiteBans sanction: could not resolve name for uuid " + entry.getUuid());
                return;
            }
            SanctionRecord record = SanctionMapper.fromEntry(entry, username);
            if (record == null) {
                return;
            }
            SanctionOutboxRepository repository = plugin.getSanctionOutboxRepository();
            if (repository == null) {
                return;
            }
            repository.insert(gson.toJson(record), record.externalId());
        } catch (Exception exception) {
            plugin.getLogger().log(Level.WARNING, "Failed to capture LiteBans sanction: " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns null for a blank or malformed UUID. getName() can also be null for a player the
     * server has never seen, and the caller checks for that.
     */
    private static String resolveUsername(String uuid) {
        if (uuid == null || uuid.isBlank()) {
            return null;
        }
        try {
            return Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
        } catch (IllegalArgumentException exception) {
            // Not a valid UUID.
            return null;
        }
    }
}
