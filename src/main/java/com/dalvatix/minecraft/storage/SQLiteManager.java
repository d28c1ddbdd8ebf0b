package com.dalvatix.minecraft.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Owns the single SQLite connection that every repository shares. The repositories lock this
 * object around each statement.
 */
public final class SQLiteManager {

    private final String path;
    private Connection connection;

    public SQLiteManager(String path) {
        this.path = path;
    }

    /**
     * Opens the file, creating its folder, and creates any missing table. Existing tables and rows
     * are kept.
     */
    public synchronized void initialize() throws SQLException {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new SQLException("Could not create folder " + parent);
        }
        connection = DriverManager.getConnection("jdbc:sqlite:" + path);
        try (Statement statement = connection.createStatement()) {
            // Columns follow OutboxEntry's components; timestamps are ISO-8601 UTC strings.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS outbox ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, payload_json TEXT NOT NULL, "
                    + "status TEXT NOT NULL DEFAULT 'pending', attempts INTEGER NOT NULL DEFAULT 0, "
                    + "created_at TEXT NOT NULL, last_attempt TEXT, processed_at TEXT, error TEXT, "
                    + "idempotency_key TEXT UNIQUE, backend_report_id TEXT, next_retry_at TEXT)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS rt_local_notes ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, report_id INTEGER NOT NULL, author_uuid TEXT, "
                    + "author_name TEXT, note TEXT NOT NULL, created_at INTEGER NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS rt_local_archived ("
                    + "report_id INTEGER PRIMARY KEY, archived_by_uuid TEXT, archived_by_name TEXT, "
                    + "archived_at INTEGER NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS sanction_outbox ("
                    + "id INTEGER PRIMARY KEY AUTOINCREMENT, payload_json TEXT NOT NULL, "
                    + "status TEXT NOT NULL DEFAULT 'pending', attempts INTEGER NOT NULL DEFAULT 0, "
                    + "created_at TEXT NOT NULL, last_attempt TEXT, error TEXT, external_id TEXT)");
        }
    }

    public synchronized Connection getConnection() throws SQLException {
        if (connection == null) {
            throw new SQLException("SQLite is not initialized");
        }
        return connection;
    }

    /**
     * A close failure is ignored, since nothing more can be done with the connection.
     */
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ignored) {
            }
            connection = null;
        }
    }
}
