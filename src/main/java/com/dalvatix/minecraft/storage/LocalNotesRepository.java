/*
 * Appends and reads staff notes for reports in rt_local_notes. Text is rejected when blank,
 * stripped, and cut to the length cap before it is inserted, and the generated row id is returned.
 * Listing returns a report's notes newest first, and counting returns how many it has. Each
 * statement runs while holding the SQLiteManager's monitor.
 */
package com.dalvatix.minecraft.storage;

import com.dalvatix.minecraft.model.LocalNote;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Backs the local staff notes (rt_local_notes). Each call is synchronized on
 * the SQLiteManager like its sibling repos.
 */
public class LocalNotesRepository {
    /** Default cap on note length in characters. */
    public static final int DEFAULT_NOTE_MAX_CHARS = 500;

    private final SQLiteManager manager;
    /**
     * The maximum number of Java chars stored after stripping. Longer notes are truncated
     * silently, not rejected.
     */
    private final int maxChars;

    public LocalNotesRepository(SQLiteManager manager) {
        this(manager, DEFAULT_NOTE_MAX_CHARS);
    }

    public LocalNotesRepository(SQLiteManager manager, int maxChars) {
        this.manager = manager;
        this.maxChars = maxChars;
    }

    public long addNote(long reportId, UUID authorUuid, String authorName, String note) throws SQLException {
        // Null, empty and whitespace-only text are all reported as an SQLException, so callers
        // handle them the same way as database failures.
        if (note == null || note.isBlank()) {
            throw new SQLException("Note text cannot be empty");
        }
        // Strips whitespace first, then applies the cap. With the default of 500, "  hi  " is
        // stored as "hi", and a 620-char stripped note keeps its first 500 chars.
        String trimmed = note.strip();
        if (trimmed.length() > maxChars) {
            trimmed = trimmed.substring(0, maxChars);
        }
        String sql = "INSERT INTO rt_local_notes (report_id, author_uuid, author_name, note, created_at) VALUES (?, ?, ?, ?, ?)";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setLong(1, reportId);
                ps.setString(2, authorUuid == null ? null : authorUuid.toString());
                ps.setString(3, authorName);
                ps.setString(4, trimmed);
                ps.setLong(5, System.currentTimeMillis());
                ps.executeUpdate();
                // The first generated-key column is the new note's id, which is returned to the
                // caller.
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    return keys.getLong(1);
                }
            }
        }
    }

    public List<LocalNote> listNotes(long reportId) throws SQLException {
        // Sorts newest first. Notes created in the same millisecond are ordered by descending id,
        // so the later insert comes first.
        String sql = "SELECT id, report_id, author_uuid, author_name, note, created_at FROM rt_local_notes WHERE report_id = ? ORDER BY created_at DESC, id DESC";
        List<LocalNote> notes = new ArrayList<>();
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setLong(1, reportId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        notes.add(new LocalNote(
                            rs.getLong("id"),
                            rs.getLong("report_id"),
                            rs.getString("author_uuid"),
                            rs.getString("author_name"),
                            rs.getString("note"),
                            rs.getLong("created_at")
                        ));
                    }
                }
            }
        }
        // Returns an empty list when the report has no notes.
        return notes;
    }

    public int countNotes(long reportId) throws SQLException {
        String sql = "SELECT COUNT(*) FROM rt_local_notes WHERE report_id = ?";
        synchronized (manager) {
            try (PreparedStatement ps = manager.getConnection().prepareStatement(sql)) {
                ps.setLong(1, reportId);
                try (ResultSet rs = ps.executeQuery()) {
                    // COUNT(*) always yields exactly one row, so next() needs no check, and a
                    // report with no notes gives 0.
                    rs.next();
                    return rs.getInt(1);
                }
            }
        }
    }
}
