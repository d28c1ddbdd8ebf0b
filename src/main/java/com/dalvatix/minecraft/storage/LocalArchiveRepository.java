/*
 * Writes, deletes and queries one archive record per report in rt_local_archived. Each method
 * prepares its statement on the SQLiteManager's connection while holding the manager's monitor, so
 * calls through these methods run one at a time. Checked SQL errors go straight to the caller.
 */
package com.dalvatix.minecraft.storage;

import com.dalvatix.minecraft.model.LocalArchive;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Backs the local archive flag (rt_local_archived). Each call is synchronized
 * on the SQLiteManager.
 */
public class LocalArchiveRepository {
    private final SQLiteManager manager;

    public LocalArchiveRepository(SQLiteManager manager) {
        this.manager = manager;
    }

    public void archive(long reportId, UUID authorUuid, String authorName) throws SQLException {
        // INSERT OR REPLACE turns a conflict on a unique key into a replacement. If report_id is
        // such a key, archiving twice leaves one row holding the latest author and time.
        String sql = "INSERT OR REPLACE INTO rt_local_archived (report_id, archived_by_uuid, archived_by_name, archived_at) VALUES (?, ?, ?, ?)";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setLong(1, reportId);
                // A null author UUID is stored as SQL NULL instead of the text "null".
                ps.setString(2, authorUuid == null ? null : authorUuid.toString());
                ps.setString(3, authorName);
                // The archive time is wall-clock epoch milliseconds.
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
            }
        }
    }

    public void unarchive(long reportId) throws SQLException {
        // Unarchiving a report that has no row deletes nothing and raises no error.
        String sql = "DELETE FROM rt_local_archived WHERE report_id = ?";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setLong(1, reportId);
                ps.executeUpdate();
            }
        }
    }

    public boolean isArchived(long reportId) throws SQLException {
        String sql = "SELECT 1 FROM rt_local_archived WHERE report_id = ?";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setLong(1, reportId);
                try (ResultSet rs = ps.executeQuery()) {
                    // The result is true when at least one row matches, and false when none does.
                    return rs.next();
                }
            }
        }
    }

    public Optional<LocalArchive> getArchiveInfo(long reportId) throws SQLException {
        String sql = "SELECT report_id, archived_by_uuid, archived_by_name, archived_at FROM rt_local_archived WHERE report_id = ?";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setLong(1, reportId);
                try (ResultSet rs = ps.executeQuery()) {
                    // Returns an empty Optional when the report has no archive row. Otherwise
                    // archived_by_uuid is passed on as the raw stored string, which may be null.
                    if (!rs.next()) return Optional.empty();
                    return Optional.of(new LocalArchive(
                        rs.getLong("report_id"),
                        rs.getString("archived_by_uuid"),
                        rs.getString("archived_by_name"),
                        rs.getLong("archived_at")
                    ));
                }
            }
        }
    }

    public Set<Long> listArchivedIds() throws SQLException {
        String sql = "SELECT report_id FROM rt_local_archived";
        // Returns an empty set when the table has no rows. The set has no defined order.
        Set<Long> ids = new HashSet<>();
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ids.add(rs.getLong(1));
            }
        }
        return ids;
    }
}
