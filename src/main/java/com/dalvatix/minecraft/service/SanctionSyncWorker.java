/*
 * Drains a sanction outbox in bounded passes. sync() takes up to 20 pending entries from the
 * repository, parses each stored JSON payload into a SanctionRecord and submits it through the API
 * client. Each entry is then marked synced, marked failed for a later retry, or dropped, and
 * storage errors from those updates are swallowed. An atomic flag stops passes from overlapping,
 * so a caller that arrives while a pass runs simply returns.
 */
package com.dalvatix.minecraft.service;

import com.dalvatix.libs.gson.Gson;
import com.dalvatix.minecraft.api.SanctionApiClient;
import com.dalvatix.minecraft.model.SanctionRecord;
import com.dalvatix.minecraft.storage.SanctionOutboxEntry;
import com.dalvatix.minecraft.storage.SanctionOutboxRepository;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Outbox drainer. Submits pending {@link SanctionOutboxEntry} rows through the
 * {@link SanctionApiClient} and marks them synced / retrying / dropped.
 */
public final class SanctionSyncWorker {
    private static final int BATCH_SIZE = 20;

    private final SanctionOutboxRepository repository;
    private final SanctionApiClient apiClient;
    private final int maxAttempts;
    private final Logger logger;
    private final Gson gson = new Gson();
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    public SanctionSyncWorker(SanctionOutboxRepository repository,
                              SanctionApiClient apiClient,
                              int maxAttempts,
                              Logger logger) {
        this.repository = repository;
        this.apiClient = apiClient;
        // A zero or negative setting becomes 1, so the first submission failure drops the entry
        // instead of retrying it.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.logger = logger;
    }

    /** One bounded sync pass. Re-entrant submissions are ignored. */
    public void sync() {
        if (repository == null || apiClient == null) {
            return;
        }
        // Only the caller that flips the flag from false to true runs the pass; the finally block
        // below resets it, including on the early returns.
        if (!syncing.compareAndSet(false, true)) {
            return;
        }
        try {
            List<SanctionOutboxEntry> pending;
            try {
                pending = repository.queryPending(BATCH_SIZE);
            } catch (Exception e) {
                logger.warning("Failed to query pending sanctions: " + e.getMessage());
                return;
            }
            if (pending.isEmpty()) {
                return;
            }

            int synced = 0;
            int failed = 0;
            int dropped = 0;
            for (SanctionOutboxEntry entry : pending) {
                SanctionRecord record;
                try {
                    record = gson.fromJson(entry.payloadJson(), SanctionRecord.class);
                } catch (RuntimeException e) {
                    dropQuietly(entry.id(), "Malformed payload: " + e.getMessage());
                    dropped++;
                    continue;
                }
                // A null record, username or action makes the entry undeliverable, so it is
                // dropped without calling the API.
                if (record == null || record.username() == null || record.action() == null) {
                    dropQuietly(entry.id(), "Incomplete sanction payload");
                    dropped++;
                    continue;
                }
                try {
                    apiClient.submitSanction(record);
                    markSyncedQuietly(entry.id());
                    synced++;
                } catch (IOException e) {
                    // attempts holds the failures recorded before this pass. With maxAttempts 3,
                    // an entry at 2 fails again (2+1 >= 3) and is dropped; at 1 (2 < 3) it is
                    // marked failed for retry.
                    if (entry.attempts() + 1 >= maxAttempts) {
                        dropQuietly(entry.id(), "Giving up after " + (entry.attempts() + 1)
                                + " attempts: " + e.getMessage());
                        dropped++;
                    } else {
                        markFailedQuietly(entry.id(), e.getMessage());
                        failed++;
                    }
                }
            }
            // A pass whose entries only went to retry logs nothing.
            if (synced > 0 || dropped > 0) {
                logger.info("Sanction sync: " + synced + " synced, " + failed + " retrying, " + dropped + " dropped");
            }
        } finally {
            syncing.set(false);
        }
    }

    // ---------------------------------------------------------------- helpers

    private void markSyncedQuietly(long id) {
        // A storage failure is ignored, so the caller's counters still count the entry as synced.
        try { repository.markSynced(id); } catch (Exception ignored) { }
    }

    private void markFailedQuietly(long id, String error) {
        try { repository.markFailed(id, error); } catch (Exception ignored) { }
    }

    private void dropQuietly(long id, String error) {
        try { repository.markDropped(id, error); } catch (Exception ignored) { }
    }
}
