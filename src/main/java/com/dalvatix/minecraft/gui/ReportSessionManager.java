package com.dalvatix.minecraft.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe registry of in-progress per-player sessions.
 */
public final class ReportSessionManager {

    private final ConcurrentHashMap<UUID, ReportSession> sessions = new ConcurrentHashMap<>();
    private final long timeoutMillis;

    public ReportSessionManager(int timeoutSeconds) {
        // Multiplying by a long avoids int overflow. For example, 3,000,000 seconds gives
        // 3,000,000,000 ms, which exceeds the int range.
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    /**
     * Starts a fresh session, overwriting any existing entry for that player.
     * Callers must check {@link #hasActiveSession} first if overwrite-prevention is desired.
     */
    public ReportSession start(UUID playerId, String target) {
        ReportSession session = new ReportSession(target);
        sessions.put(playerId, session);
        return session;
    }

    public ReportSession get(UUID playerId) {
        return sessions.get(playerId);
    }

    public void end(UUID playerId) {
        sessions.remove(playerId);
    }

    public boolean hasActiveSession(UUID playerId) {
        return sessions.containsKey(playerId);
    }

    /**
     * Removes sessions older than the configured timeout and returns their UUIDs.
     */
    public List<UUID> cleanExpired() {
        long now = System.currentTimeMillis();
        List<UUID> evicted = new ArrayList<>();
        for (Map.Entry<UUID, ReportSession> entry : sessions.entrySet()) {
            // Strictly greater, so a session exactly at the timeout survives this pass.
            if (now - entry.getValue().getCreatedAt() > timeoutMillis) {
                // Removes only if the same session instance is still mapped. A session restarted
                // by start during the scan is not evicted.
                if (sessions.remove(entry.getKey(), entry.getValue())) {
                    evicted.add(entry.getKey());
                }
            }
        }
        return evicted;
    }

    public void clearAll() {
        sessions.clear();
    }
}
