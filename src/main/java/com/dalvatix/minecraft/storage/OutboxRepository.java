package com.dalvatix.minecraft.storage;

import com.dalvatix.libs.gson.JsonArray;
import com.dalvatix.libs.gson.JsonElement;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.gson.JsonParser;
import com.dalvatix.minecraft.model.ReportDetail;
import com.dalvatix.minecraft.model.ReportSummary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Outbox of report payloads in SQLite. A row is 'pending' until it syncs ('synced') or runs out of
 * attempts ('dead_letter'). Every method locks the shared manager like the sibling repos.
 */
public final class OutboxRepository {

    private static final String COLUMNS = "id, payload_json, status, attempts, created_at, last_attempt, "
            + "processed_at, error, idempotency_key, backend_report_id, next_retry_at";
    /**
     * The first retry waits 30 s and each later one twice as long, up to one hour.
     */
    private static final long BASE_BACKOFF_SECONDS = 30L;
    private static final long MAX_BACKOFF_SECONDS = 3600L;

    private final SQLiteManager manager;

    public OutboxRepository(SQLiteManager manager) {
        this.manager = manager;
    }

    /**
     * Backoff after a failure with the given number of earlier attempts: 0 gives 30 s, 1 gives 60 s,
     * 2 gives 120 s, and from 7 on the cap of 3600 s.
     */
    public static long computeBackoffSeconds(int attempts) {
        int exponent = Math.min(Math.max(0, attempts), 7);
        return Math.min(MAX_BACKOFF_SECONDS, BASE_BACKOFF_SECONDS << exponent);
    }

    public long insert(String payloadJson, String idempotencyKey) throws SQLException {
        String sql = "INSERT INTO outbox (payload_json, status, attempts, created_at, idempotency_key) VALUES (?, 'pending', 0, ?, ?)";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, payloadJson);
                ps.setString(2, Instant.now().toString());
                ps.setString(3, idempotencyKey);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    return keys.getLong(1);
                }
            }
        }
    }

    /**
     * Pending rows whose retry time has come, oldest first. ISO-8601 UTC strings compare in time
     * order, so the retry time is compared as text.
     */
    public List<OutboxEntry> queryPending(int limit) throws SQLException {
        return query("WHERE status = 'pending' AND (next_retry_at IS NULL OR next_retry_at <= ?) "
                + "ORDER BY created_at ASC, id ASC LIMIT ?", Instant.now().toString(), limit);
    }

    /** Pending rows never tried yet. */
    public List<OutboxEntry> queryFreshPending(int limit) throws SQLException {
        return query("WHERE status = 'pending' AND attempts = 0 ORDER BY created_at ASC, id ASC LIMIT ?", limit);
    }

    /** Pending rows that have failed at least once. */
    public List<OutboxEntry> queryRetrying(int limit) throws SQLException {
        return query("WHERE status = 'pending' AND attempts > 0 ORDER BY created_at ASC, id ASC LIMIT ?", limit);
    }

    public int countFreshPending() throws SQLException {
        return count("WHERE status = 'pending' AND attempts = 0");
    }

    public int countRetrying() throws SQLException {
        return count("WHERE status = 'pending' AND attempts > 0");
    }

    public int countDeadLetters() throws SQLException {
        return count("WHERE status = 'dead_letter'");
    }

    public void markSynced(long id, String backendReportId) throws SQLException {
        String now = Instant.now().toString();
        update("UPDATE outbox SET status = 'synced', attempts = attempts + 1, last_attempt = ?, processed_at = ?, "
                + "backend_report_id = ?, error = NULL, next_retry_at = NULL WHERE id = ?", now, now, backendReportId, id);
    }

    /**
     * Counts the failed attempt and keeps the row pending until the backoff has passed.
     */
    public void markFailed(long id, String error, long backoffSeconds) throws SQLException {
        Instant now = Instant.now();
        update("UPDATE outbox SET attempts = attempts + 1, last_attempt = ?, error = ?, next_retry_at = ? WHERE id = ?",
                now.toString(), error, now.plusSeconds(backoffSeconds).toString(), id);
    }

    /**
     * Counts the failed attempt; the row may be retried on the next sync.
     */
    public void markFailed(long id, String error) throws SQLException {
        update("UPDATE outbox SET attempts = attempts + 1, last_attempt = ?, error = ? WHERE id = ?",
                Instant.now().toString(), error, id);
    }

    /**
     * Postpones the row without counting an attempt, so a rate limit never leads to a dead letter.
     */
    public void deferRetry(long id, long seconds, String reason) throws SQLException {
        Instant now = Instant.now();
        update("UPDATE outbox SET last_attempt = ?, error = ?, next_retry_at = ? WHERE id = ?",
                now.toString(), reason, now.plusSeconds(seconds).toString(), id);
    }

    public void moveToDeadLetter(long id) throws SQLException {
        String now = Instant.now().toString();
        update("UPDATE outbox SET status = 'dead_letter', attempts = attempts + 1, last_attempt = ?, processed_at = ? WHERE id = ?",
                now, now, id);
    }

    /**
     * Reports read back out of the stored payloads, newest first. The status filter compares the
     * local outbox status (pending, synced, dead_letter); null lists every row. A synced report
     * carries its backend id, an unsynced one its outbox id.
     */
    public List<ReportSummary> listLocalSummaries(String status, int limit, int offset) throws SQLException {
        List<ReportSummary> summaries = new ArrayList<>();
        for (OutboxEntry entry : status == null
                ? query("ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?", limit, offset)
                : query("WHERE status = ? ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?", status, limit, offset)) {
            JsonObject payload = parsePayload(entry.payloadJson());
            summaries.add(new ReportSummary(localId(entry), 0L, text(payload, "offender_username"),
                    text(payload, "category"), entry.status(), text(payload, "description"),
                    entry.createdAt(), "", 0L, "", false));
        }
        return summaries;
    }

    /**
     * The report with the id listLocalSummaries gives it: its backend id once synced, else its
     * outbox id.
     */
    public Optional<ReportDetail> findLocalDetail(long id) throws SQLException {
        List<OutboxEntry> rows = query("WHERE backend_report_id = ? OR (backend_report_id IS NULL AND id = ?) "
                + "ORDER BY id ASC LIMIT 1", String.valueOf(id), id);
        if (rows.isEmpty()) return Optional.empty();
        OutboxEntry entry = rows.get(0);
        JsonObject payload = parsePayload(entry.payloadJson());
        List<String> evidence = new ArrayList<>();
        if (payload.has("evidence_urls") && payload.get("evidence_urls").isJsonArray()) {
            JsonArray urls = payload.getAsJsonArray("evidence_urls");
            for (JsonElement url : urls) {
                if (!url.isJsonNull()) evidence.add(url.getAsString());
            }
        }
        String updatedAt = entry.processedAt() != null ? entry.processedAt()
                : entry.lastAttempt() != null ? entry.lastAttempt() : entry.createdAt();
        return Optional.of(new ReportDetail(localId(entry), 0L, text(payload, "offender_username"),
                text(payload, "category"), entry.status(), "", "", text(payload, "description"),
                text(payload, "game_name"), text(payload, "community_code"), List.copyOf(evidence), "",
                entry.createdAt(), updatedAt, false));
    }

    private static long localId(OutboxEntry entry) {
        try {
            return entry.backendReportId() != null ? Long.parseLong(entry.backendReportId()) : entry.id();
        } catch (NumberFormatException e) {
            return entry.id();
        }
    }

    /** A payload that is not a JSON object reads as an empty one. */
    private static JsonObject parsePayload(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject payload, String key) {
        return payload.has(key) && payload.get(key).isJsonPrimitive() ? payload.get(key).getAsString() : "";
    }

    private List<OutboxEntry> query(String where, Object... params) throws SQLException {
        List<OutboxEntry> entries = new ArrayList<>();
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement("SELECT " + COLUMNS + " FROM outbox " + where)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        entries.add(new OutboxEntry(
                                rs.getLong("id"),
                                rs.getString("payload_json"),
                                rs.getString("status"),
                                rs.getInt("attempts"),
                                rs.getString("created_at"),
                                rs.getString("last_attempt"),
                                rs.getString("processed_at"),
                                rs.getString("error"),
                                rs.getString("idempotency_key"),
                                rs.getString("backend_report_id"),
                                rs.getString("next_retry_at")));
                    }
                }
            }
        }
        return entries;
    }

    private int count(String where) throws SQLException {
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement("SELECT COUNT(*) FROM outbox " + where);
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private void update(String sql, Object... params) throws SQLException {
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                bind(ps, params);
                ps.executeUpdate();
            }
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }
}
