/*
 * Stores outgoing sanction records as rows in the SQLite table sanction_outbox and moves each row
 * through its status values. insert creates a 'pending' row, and queryPending hands back the
 * oldest pending rows in batches. markFailed only adds to the attempt count, so the row stays
 * pending and comes back in the next batch. markSynced and markDropped change the status, which
 * takes the row out of every later queryPending result. Every method locks the shared
 * SQLiteManager while it uses that manager's connection. Other code that synchronizes on the same
 * manager therefore never runs its statements at the same time.
 */
package com.dalvatix.minecraft.storage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public final class SanctionOutboxRepository {

    /**
     * Used both to get the JDBC connection and as the lock object, so all statements issued
     * through this repository run one at a time.
     */
    private final SQLiteManager manager;

    public SanctionOutboxRepository(SQLiteManager manager) {
        this.manager = manager;
    }

    /**
     * Stores created_at as Instant.toString() text, which is an ISO-8601 UTC timestamp. The new
     * row id is read from the first generated-key row returned after the insert.
     */
    public long insert(String payloadJson, String externalId) throws SQLException {
        String sql = "INSERT INTO sanction_outbox (payload_json, status, created_at, external_id) VALUES (?, 'pending', ?, ?)";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, payloadJson);
                ps.setString(2, Instant.now().toString());
                ps.setString(3, externalId);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    return keys.getLong(1);
                }
            }
        }
    }

    /**
     * Rows are ordered by created_at, and id breaks ties between rows with equal timestamps, so
     * the batch order is stable from call to call. limit caps how many rows one call returns.
     */
    public List<SanctionOutboxEntry> queryPending(int limit) throws SQLException {
        String sql = "SELECT id, payload_json, status, attempts, created_at, last_attempt, error, external_id "
                + "FROM sanction_outbox WHERE status = 'pending' ORDER BY created_at ASC, id ASC LIMIT ?";
        List<SanctionOutboxEntry> entries = new ArrayList<>();
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setInt(1, limit);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        entries.add(mapRow(rs));
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Only status and last_attempt change here; attempts and error keep the values left by earlier
     * markFailed calls. An id with no matching row updates nothing and raises no error.
     */
    public void markSynced(long id) throws SQLException {
        String sql = "UPDATE sanction_outbox SET status = 'synced', last_attempt = ? WHERE id = ?";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setString(1, Instant.now().toString());
                ps.setLong(2, id);
                ps.executeUpdate();
            }
        }
    }

    /**
     * The status is left unchanged, so a pending row is still returned by queryPending after this
     * call. For example, a row with attempts 2 has attempts 3 after one call, and error holds the
     * latest message.
     */
    public void markFailed(long id, String error) throws SQLException {
        String sql = "UPDATE sanction_outbox SET attempts = attempts + 1, last_attempt = ?, error = ? WHERE id = ?";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setString(1, Instant.now().toString());
                ps.setString(2, error);
                ps.setLong(3, id);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Works like markFailed, but it also sets status to 'dropped', so the row leaves the pending
     * set and counts as one more attempt.
     */
    public void markDropped(long id, String error) throws SQLException {
        String sql = "UPDATE sanction_outbox SET status = 'dropped', attempts = attempts + 1, last_attempt = ?, error = ? WHERE id = ?";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setString(1, Instant.now().toString());
                ps.setString(2, error);
                ps.setLong(3, id);
                ps.executeUpdate();
            }
        }
    }

    /**
     * COUNT(*) always produces exactly one row, so the unchecked rs.next() is always positioned on
     * it. A status with no rows gives 0.
     */
    public int countByStatus(String status) throws SQLException {
        String sql = "SELECT COUNT(*) FROM sanction_outbox WHERE status = ?";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setString(1, status);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        }
    }

    /**
     * Reads columns by name. Columns that are SQL NULL come back as null strings, and as 0 for
     * attempts through getInt.
     */
    private SanctionOutboxEntry mapRow(ResultSet rs) throws SQLException {
        return new SanctionOutboxEntry(
                rs.getLong("id"),
                rs.getString("payload_json"),
                rs.getString("status"),
                rs.getInt("attempts"),
                rs.getString("created_at"),
                rs.getString("last_attempt"),
                rs.getString("error"),
                rs.getString("external_id")
        );
    }
}
