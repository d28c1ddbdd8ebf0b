/*
 * Drains the report outbox to the backend in small batches and decides each entry's next state
 * from the API result: synced, deferred after rate limiting, retried with backoff, or
 * dead-lettered. A cycle runs only when the worker is not shut down, no other cycle is in
 * progress, and the health check reports the backend healthy and the API key authenticated. Each
 * entry gets audit events along the way. When a synced report carries a claim link, its reporter
 * is messaged on the main server thread. Cumulative counters and timestamps from finished cycles
 * are exposed through getSyncStats.
 */
package com.dalvatix.minecraft.service;

import com.dalvatix.libs.gson.Gson;
import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.api.RtApiClient;
import com.dalvatix.minecraft.api.SyncResult;
import com.dalvatix.minecraft.model.ApiReportPayload;
import com.dalvatix.minecraft.storage.OutboxEntry;
import com.dalvatix.minecraft.storage.OutboxRepository;
import com.dalvatix.minecraft.util.MessageUtil;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class OutboxSyncWorker {

    /**
     * At most this many pending entries are handled per cycle; the rest wait for a later sync
     * call.
     */
    private static final int BATCH_SIZE = 10;

    private final OutboxRepository repository;
    private final RtApiClient apiClient;
    private final HealthCheckService healthCheck;
    /**
     * Compared against attempts + 1, so the attempt being made now counts toward the limit.
     */
    private final int maxAttempts;
    private final Logger logger;
    private final Gson gson;
    private final DalvaTixPlugin plugin;
    private final String messagePrefix;

    /**
     * Ensures only one sync runs at a time.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Checked only when sync starts, so a cycle already running still finishes its batch after
     * shutdown is requested.
     */
    private volatile boolean shutdown = false;

    /**
     * Cumulative across cycles and added to only after a cycle's loop ends; rate-limited entries
     * count as failed.
     */
    private int totalSynced;
    private int totalFailed;
    private int totalDeadLettered;
    private Instant lastSyncAttempt;
    private Instant lastSyncSuccess;

    public OutboxSyncWorker(OutboxRepository repository, RtApiClient apiClient,
                            HealthCheckService healthCheck, int maxAttempts, Logger logger) {
        // With no plugin, the claim-link message to the reporter is never scheduled, because that
        // branch requires plugin to be non-null.
        this(repository, apiClient, healthCheck, maxAttempts, logger, null, null);
    }

    public OutboxSyncWorker(OutboxRepository repository, RtApiClient apiClient,
                            HealthCheckService healthCheck, int maxAttempts, Logger logger,
                            DalvaTixPlugin plugin) {
        this(repository, apiClient, healthCheck, maxAttempts, logger, plugin, null);
    }

    public OutboxSyncWorker(OutboxRepository repository, RtApiClient apiClient,
                            HealthCheckService healthCheck, int maxAttempts, Logger logger,
                            DalvaTixPlugin plugin, String messagePrefix) {
        this.repository = repository;
        this.apiClient = apiClient;
        this.healthCheck = healthCheck;
        this.maxAttempts = maxAttempts;
        this.logger = logger;
        this.gson = new Gson();
        this.plugin = plugin;
        this.messagePrefix = messagePrefix != null ? messagePrefix : "&c[RT]&r";
    }

    public void shutdown() {
        this.shutdown = true;
    }

    /** Whether a sync cycle is currently running. */
    public boolean isSyncing() {
        return syncing.get();
    }

    public void sync() {
        if (shutdown) return;

        // Re-entrancy guard: a second caller returns immediately rather than
        // processing the same pending batch in parallel with the first.
        if (!syncing.compareAndSet(false, true)) return;

        try {
            runSyncBody();
        } finally {
            // Released in finally so an exception from the body cannot leave the guard stuck and
            // block every later sync.
            syncing.set(false);
        }
    }

    private void runSyncBody() {
        // Gate sync on backend health and API-key auth
        if (!healthCheck.isHealthy()) {
            logger.info("Backend unhealthy, skipping sync cycle");
            return;
        }
        // A Boolean with three states: null (unknown) skips the cycle without logging, FALSE skips
        // it with a warning, and only TRUE proceeds.
        Boolean authenticated = healthCheck.isAuthenticated();
        if (!Boolean.TRUE.equals(authenticated)) {
            if (Boolean.FALSE.equals(authenticated)) {
                logger.warning("API key not authenticated — skipping sync. Subscription may have expired.");
            }
            return;
        }

        // Set only after the gates pass, so cycles skipped for health or auth leave the attempt
        // time unchanged.
        lastSyncAttempt = Instant.now();

        List<OutboxEntry> pending;
        try {
            pending = repository.queryPending(BATCH_SIZE);
        } catch (Exception e) {
            logger.warning("Failed to query pending reports: " + e.getMessage());
            return;
        }

        // An empty batch returns before the totals and the summary log, so it leaves
        // lastSyncSuccess unchanged and writes no log line.
        if (pending.isEmpty()) return;

        int synced = 0;
        int failed = 0;
        int deadLettered = 0;

        for (OutboxEntry entry : pending) {
            AuditBridge.log(new AuditEvent(
                    AuditEventType.REPORT_SYNC_ATTEMPTED,
                    entry.id(), null,
                    "Sync attempt #" + (entry.attempts() + 1)
            ));

            try {
                // A payload that fails to parse, or a submit that throws, lands in the catch below
                // and is marked failed like any other error.
                ApiReportPayload payload = gson.fromJson(entry.payloadJson(), ApiReportPayload.class);
                SyncResult result = apiClient.submitReportSync(payload);

                if (result.success()) {
                    // Mark synced with server-assigned backend report ID
                    String backendId = result.reportId() != null
                            ? String.valueOf(result.reportId()) : null;
                    // The backend id is stored as text, or as null when the result carries none.
                    repository.markSynced(entry.id(), backendId);
                    synced++;
                    AuditBridge.log(new AuditEvent(
                            AuditEventType.REPORT_SYNCED,
                            entry.id(), null, "Synced successfully"
                    ));
                    // Send the reporter the link to add evidence, if online
                    if (result.claimUrl() != null && !result.claimUrl().isBlank() && plugin != null) {
                        // Copied into locals so the scheduled lambda captures fixed values instead
                        // of the payload and result objects.
                        final String reporter = payload.reporter();
                        final String url = result.claimUrl();
                        // Bukkit player lookup and messaging belong on the main server thread, so
                        // they are queued there instead of running inside this loop.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            Player p = Bukkit.getPlayerExact(reporter);
                            if (p != null && p.isOnline()) {
                                p.sendMessage(MessageUtil.prefixed(messagePrefix,
                                        "&eAdd evidence to complete your report:"));
                                p.sendMessage(MessageUtil.colorize("&b&n" + url));
                            }
                        });
                    }
                } else if (result.isRateLimited()) {
                    // Rate limited: never dead-letter. Defer per Retry-After (or 60s default).
                    long retryAfter = result.retryAfterSeconds() > 0
                            ? result.retryAfterSeconds() : 60L;
                    // A retryAfterSeconds of 0 or less becomes 60, so a 429 with no usable hint
                    // waits one minute; the attempt count plays no part here.
                    repository.deferRetry(entry.id(), retryAfter,
                            "Rate limited, deferred " + retryAfter + "s");
                    failed++;
                    AuditBridge.log(new AuditEvent(
                            AuditEventType.REPORT_SYNC_FAILED,
                            entry.id(), null,
                            "Rate limited (HTTP 429); retrying in " + retryAfter + "s"
                    ));
                } else {
                    // Check if max attempts exceeded -> dead letter
                    if (entry.attempts() + 1 >= maxAttempts) {
                        // Example with maxAttempts 3: an entry with 2 prior attempts reaches 2 + 1
                        // = 3 and is dead-lettered, while one with 1 prior attempt reaches 2 and
                        // is retried.
                        repository.moveToDeadLetter(entry.id());
                        deadLettered++;
                        AuditBridge.log(new AuditEvent(
                                AuditEventType.REPORT_DEAD_LETTERED,
                                entry.id(), null,
                                "Moved to dead letter after " + (entry.attempts() + 1)
                                        + " attempts: " + result.message()
                        ));
                    } else {
                        // Apply backoff before the next retry
                        long backoff = OutboxRepository.computeBackoffSeconds(entry.attempts());
                        // Backoff is computed from the prior attempt count, before this failure is
                        // recorded.
                        repository.markFailed(entry.id(), result.message(), backoff);
                        failed++;
                        AuditBridge.log(new AuditEvent(
                                AuditEventType.REPORT_SYNC_FAILED,
                                entry.id(), null,
                                "Sync failed (retry in " + backoff + "s): " + result.message()
                        ));
                    }
                }
            } catch (Exception e) {
                logger.warning("Error processing outbox entry " + entry.id() + ": "
                        + e.getMessage());
                AuditBridge.log(new AuditEvent(
                        AuditEventType.REPORT_SYNC_FAILED,
                        entry.id(), null, "Exception: " + e.getMessage()
                ));
                try {
                    // This overload takes no backoff value, and any error it throws is swallowed
                    // so that one bad entry cannot stop the rest of the batch.
                    repository.markFailed(entry.id(), e.getMessage());
                } catch (Exception ignored) {
                }
                failed++;
            }
        }

        totalSynced += synced;
        totalFailed += failed;
        totalDeadLettered += deadLettered;

        // Updated only when at least one entry synced; a cycle in which every entry failed leaves
        // the previous success time.
        if (synced > 0) {
            lastSyncSuccess = Instant.now();
        }

        logger.info("Synced " + synced + " reports, " + failed + " failed, "
                + deadLettered + " dead-lettered");
    }

    public Instant getLastSyncAttempt() {
        return lastSyncAttempt;
    }

    public Instant getLastSyncSuccess() {
        return lastSyncSuccess;
    }

    /**
     * A snapshot of the cumulative counters and both timestamps at the moment of the call.
     */
    public SyncStats getSyncStats() {
        return new SyncStats(totalSynced, totalFailed, totalDeadLettered,
                lastSyncAttempt, lastSyncSuccess);
    }
}
