/*
 * Exercises the two background senders against a running plug-in started by PluginHarness: the
 * report outbox, drained to the backend by the outbox sync worker, and the sanction outbox, filled
 * from punishment commands or LiteBans entries and drained by the sanction sync worker. Each test
 * opens its own harness in try-with-resources, so the server and backend stop even when an
 * assertion fails. Tests call sync() themselves and then check repository counts, the audit log,
 * console output and player messages. The payloads helper decodes queued sanction JSON into maps,
 * so single fields can be asserted.
 */
package com.dalvatix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.minecraft.api.SanctionApiClient;
import com.dalvatix.minecraft.model.SanctionRecord;
import com.dalvatix.minecraft.service.SanctionMapper;
import com.dalvatix.minecraft.service.SanctionSyncWorker;
import com.dalvatix.minecraft.storage.OutboxEntry;
import com.dalvatix.minecraft.storage.OutboxRepository;
import com.dalvatix.minecraft.storage.SanctionOutboxRepository;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import litebans.api.Entry;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The background senders: the report outbox sync, and sanctions captured from commands or LiteBans
 * and synced to the backend.
 */
class OutboxAndSanctionsTest {

    /**
     * Backend state file content: the harness community with no API keys or servers, plus one
     * pending report by Alice whose offender is Griefer.
     */
    private static final String REPORTED_GRIEFER = "{\"communities\": [{\"code\": \"" + PluginHarness.COMMUNITY + "\","
            + " \"api_keys\": [], \"servers\": []}], \"reports\": [{\"id\": 5, \"community_code\": \"" + PluginHarness.COMMUNITY
            + "\", \"offender_username\": \"Griefer\", \"reporter\": \"Alice\", \"reporter_id\": 2, \"status\": \"pending\","
            + " \"created_at\": \"2026-01-01T00:00:00Z\", \"updated_at\": \"2026-01-01T00:00:00Z\"}]}";

    @Test
    void queuedReportSyncsAndReporterGetsTheLink() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            Player alice = h.join("Alice", false, 120);
            h.plugin.getReportService().submitReport(alice, "Griefer", "griefing", "Broke the spawn castle with TNT", List.of());
            h.await(alice, "Report submitted successfully.");
            // Waiting for a healthy, authenticated backend is required first, because sync skips
            // the whole cycle otherwise, as the next test shows.
            h.awaitHealthy();
            h.plugin.getOutboxSyncWorker().sync();

            // Only after a successful sync is the reporter sent the evidence prompt with a claim
            // link.
            h.await(alice, "Add evidence to complete your report:");
            h.await(alice, h.backend.url() + "/claim/");
            JsonObject report = h.get("/reports/list?page=1&per_page=10").getAsJsonArray("reports").get(0).getAsJsonObject();
            assertEquals("griefing", report.get("category").getAsString());
            // Zero fresh pending entries confirms the synced entry left the queue.
            assertEquals(0, h.plugin.getOutboxRepository().countFreshPending());
            assertTrue(h.auditLog().contains("REPORT_SYNCED | 1 | - | Synced successfully"));
            Player op = h.join("Op", true, 0);
            // The staff status line reports the worker's running totals, which count the single
            // report synced above.
            h.type(op, "/rt status");
            h.await(op, "Sync: 1 synced, 0 failed, 0 dead-lettered");
        }
    }

    @Test
    void syncWaitsForAHealthyAuthenticatedBackend() throws Exception {
        // The API key is replaced with one the backend never issued, so the health check finds the
        // backend up but not authenticated.
        try (PluginHarness h = PluginHarness.start("api.api_key", "rt_notissued")) {
            h.plugin.getOutboxRepository().insert("{\"offender_username\":\"Griefer\",\"reporter\":\"Alice\"}", "k1");
            h.plugin.getHealthCheckService().checkHealth();
            h.plugin.getOutboxSyncWorker().sync();
            h.awaitOutput("API key not authenticated — skipping sync.");
            // With the backend stopped, the next health check reports it unhealthy, and sync skips
            // for that reason instead.
            h.backend.stop();
            h.plugin.getHealthCheckService().checkHealth();
            h.plugin.getOutboxSyncWorker().sync();
            h.awaitOutput("Backend unhealthy, skipping sync cycle");
            // Both skipped cycles leave the entry fresh and pending, so a skipped cycle does not
            // touch the queue.
            assertEquals(1, h.plugin.getOutboxRepository().countFreshPending());
        }
    }

    @Test
    void rateLimitDefersWithoutCountingAnAttempt() throws Exception {
        // A limit of zero reports per minute makes the backend answer HTTP 429. With max_attempts
        // 1, a single counted attempt would dead-letter the entry, so a dead-letter count of zero
        // proves the attempt was not counted.
        try (PluginHarness h = PluginHarness.startWith("{\"report_rate_limit_per_minute\": 0}", true, false, "sync.max_attempts", 1)) {
            OutboxRepository outbox = h.plugin.getOutboxRepository();
            outbox.insert("{\"offender_username\":\"Griefer\",\"reporter\":\"Alice\"}", "k1");
            h.awaitHealthy();
            h.plugin.getOutboxSyncWorker().sync();
            // The entry is still fresh pending, now carrying the deferral note as its error.
            OutboxEntry entry = outbox.queryFreshPending(10).get(0);
            assertEquals("Rate limited, deferred 60s", entry.error());
            // queryPending returns nothing while the 60 s deferral lasts.
            assertTrue(outbox.queryPending(10).isEmpty());
            assertEquals(0, outbox.countDeadLetters());
            assertTrue(h.auditLog().contains("Rate limited (HTTP 429); retrying in 60s"));
        }
    }

    @Test
    void failuresBackOffThenDeadLetter() throws Exception {
        try (PluginHarness h = PluginHarness.start("sync.max_attempts", 2)) {
            OutboxRepository outbox = h.plugin.getOutboxRepository();
            // The payload names a community other than the harness one, so the backend rejects it
            // with community_mismatch; with max_attempts 2 the first failure leaves it retrying.
            outbox.insert("{\"offender_username\":\"Griefer\",\"reporter\":\"Alice\",\"community_code\":\"RT-OTHER1\"}", "k1");
            h.awaitHealthy();
            h.plugin.getOutboxSyncWorker().sync();
            OutboxEntry retrying = outbox.queryRetrying(10).get(0);
            assertTrue(retrying.error().startsWith("[community_mismatch]"), retrying.error());
            assertTrue(outbox.queryPending(10).isEmpty());

            // Clearing next_retry_at in the SQLite file makes the entry due at once instead of
            // waiting out the backoff, so the second sync is its second and last attempt.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + h.root.resolve("plugins/DalvaTix/reports.db"))) {
                db.createStatement().executeUpdate("UPDATE outbox SET next_retry_at = NULL");
            }
            h.plugin.getOutboxSyncWorker().sync();
            // Two failed attempts reach max_attempts 2, so the entry moves to the dead-letter
            // store.
            assertEquals(1, outbox.countDeadLetters());
            assertTrue(h.auditLog().contains("REPORT_DEAD_LETTERED | 1 | - | Moved to dead letter after 2 attempts"));
            // Console commands are typed without a slash.
            h.type(h.server.getConsoleSender(), "rt queue");
            h.awaitOutput("Dead-letter: 1");
        }
    }

    @Test
    void punishmentCommandsBecomeSanctionsOnTheBackend() throws Exception {
        // Configured, without LiteBans, so sanction capture falls back to watching punishment
        // commands.
        try (PluginHarness h = PluginHarness.startWith(REPORTED_GRIEFER, true, false)) {
            h.awaitOutput("Sanction capture: watching punishment commands.");
            Player op = h.join("Op", true, 0);
            Player alice = h.join("Alice", false, 120);
            h.join("Griefer", false, 10);
            // Of the five lines typed, only the op's full ban and the console kick are expected in
            // the queue: Alice is not an op, /tell is no punishment, and the bare /ban names no
            // one.
            h.type(alice, "/ban Griefer");
            h.type(op, "/tell Griefer hi");
            h.type(op, "/ban");
            h.type(op, "/ban Griefer 1d xray");
            h.type(h.server.getConsoleSender(), "kick Griefer");

            SanctionOutboxRepository sanctions = h.plugin.getSanctionOutboxRepository();
            List<Map<String, Object>> queued = payloads(sanctions);
            assertEquals(2, queued.size());
            // Compares only four fields, since the payload holds others, such as external ids,
            // that vary. The reason is everything after the player name, so "1d xray" stays whole.
            assertEquals(Map.of("username", "Griefer", "action", "ban", "reason", "1d xray", "moderatorName", "Op"),
                    Map.of("username", queued.get(0).get("username"), "action", queued.get(0).get("action"),
                            "reason", queued.get(0).get("reason"), "moderatorName", queued.get(0).get("moderatorName")));
            // A command from the console is recorded with the moderator name Console.
            assertEquals("Console", queued.get(1).get("moderatorName"));

            h.plugin.getSanctionSyncWorker().sync();
            assertEquals(2, sanctions.countByStatus("synced"));
            h.type(op, "/rt history Griefer");
            // After both sanctions sync, the history summary counts the kick and the ban.
            h.await(op, "Sanctions: 1 kick · 1 ban");
        }
    }

    @Test
    void sanctionSyncDropsBadPayloadsAndRetriesUntilTheLimit() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            SanctionOutboxRepository sanctions = h.plugin.getSanctionOutboxRepository();
            // Three entries: unparseable text, a payload without a username, and one valid
            // warning.
            sanctions.insert("not json", "x1");
            sanctions.insert("{\"action\":\"ban\"}", "x2");
            sanctions.insert("{\"username\":\"Griefer\",\"action\":\"warn\",\"externalSource\":\"command\",\"externalId\":\"w1\"}", "w1");
            // A worker built with an unissued key and a limit of 2 attempts, so the valid entry
            // can only fail.
            SanctionSyncWorker refused = new SanctionSyncWorker(sanctions,
                    new SanctionApiClient(h.backend.url(), "rt_notissued", new OkHttpClient()), 2, h.plugin.getLogger());
            refused.sync();
            // The first cycle drops both bad payloads at once, while the valid one fails and keeps
            // one counted attempt.
            assertEquals(2, sanctions.countByStatus("dropped"));
            assertEquals(1, sanctions.queryPending(10).get(0).attempts());
            refused.sync();
            // The second failure reaches the limit of 2, so the valid entry is dropped too, making
            // 3 in all.
            assertEquals(3, sanctions.countByStatus("dropped"));
            // awaitOutput returns the whole output once the second cycle's summary appears, and
            // that output must also hold the first cycle's summary with its 2 dropped.
            assertTrue(h.awaitOutput("Sanction sync: 0 synced, 0 retrying, 1 dropped").contains("2 dropped"));
        }
    }

    @Test
    void liteBansEntriesBecomeSanctions() throws Exception {
        // With LiteBans present, capture registers with its API instead of watching commands.
        try (PluginHarness h = PluginHarness.startWith(REPORTED_GRIEFER, true, true)) {
            h.awaitOutput("Sanction capture: registered with LiteBans API.");
            Player op = h.join("Op", true, 0);
            h.join("Griefer", false, 10);
            h.type(op, "/tempban Griefer 1h xray");
            h.type(op, "/ban Griefer");
            List<Map<String, Object>> queued = payloads(h.plugin.getSanctionOutboxRepository());
            // Both sanctions come from LiteBans entries, so each is tagged with the litebans
            // source.
            assertEquals(List.of("litebans", "litebans"), queued.stream().map(q -> q.get("externalSource")).toList());
            // The one-hour tempban becomes 3600 seconds; Gson reads JSON numbers into a Map as
            // Double, hence 3600.0.
            assertEquals(3600.0, queued.get(0).get("durationSeconds"));
            assertEquals(true, queued.get(1).get("isPermanent"));
            assertEquals("Op", queued.get(1).get("moderatorName"));

            h.plugin.getSanctionSyncWorker().sync();
            h.type(op, "/rt history Griefer");
            // The history counts both bans, and the permanent one shows as active.
            h.await(op, "Sanctions: 2 ban (ban active)");
        }
    }

    @Test
    void liteBansMappingOfTypesAndDurations() {
        // An ipban maps to the plain ban action and a warning to warn.
        assertEquals("ban", SanctionMapper.fromEntry(new Entry(1, "ipban", "u", null, "Op", 0, -1), "Steve").action());
        assertEquals("warn", SanctionMapper.fromEntry(new Entry(2, "warning", "u", null, "Op", 0, 0), "Steve").action());
        // An unmapped type such as jail gives null, and so does a blank username.
        assertNull(SanctionMapper.fromEntry(new Entry(3, "jail", "u", null, "Op", 0, 0), "Steve"));
        assertNull(SanctionMapper.fromEntry(new Entry(4, "ban", "u", null, "Op", 0, -1), " "));
        // Times are in milliseconds: (3 601 000 − 1000) / 1000 = 3600 seconds.
        SanctionRecord timed = SanctionMapper.fromEntry(new Entry(5, "mute", "u", "spam", "Op", 1000, 3_601_000), "Steve");
        assertEquals(3600, timed.durationSeconds());
        // The external id is the entry's numeric id as a string.
        assertEquals("5", timed.externalId());
        // This kick, lasting 500 ms, carries no duration.
        assertNull(SanctionMapper.fromEntry(new Entry(6, "kick", "u", null, "Op", 1000, 1500), "Steve").durationSeconds());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> payloads(SanctionOutboxRepository sanctions) throws Exception {
        // Gson decodes each payload into a Map with Double numbers; the casts are unchecked, hence
        // the suppression.
        return sanctions.queryPending(50).stream()
                .map(e -> (Map<String, Object>) new com.google.gson.Gson().fromJson(e.payloadJson(), Map.class)).toList();
    }
}
