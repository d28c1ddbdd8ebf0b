/*
 * Flags a repeat report of the same target by the same reporter within a time window. recordReport
 * stores the current time under a key built from the reporter UUID and the lower-cased target
 * name. isDuplicate compares against that time, and cleanup prunes expired keys.
 */
package com.dalvatix.minecraft.service;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class DuplicateDetector {

    private final long windowMillis;
    private final Map<String, Long> entries = new ConcurrentHashMap<>();

    public DuplicateDetector(int windowSeconds) {
        // Negative windows are clamped to 0, which disables detection; the long multiplier avoids
        // int overflow.
        this.windowMillis = Math.max(0, windowSeconds) * 1000L;
    }

    public void recordReport(UUID reporterId, String targetName) {
        // A null target is never recorded and never counts as a duplicate.
        if (targetName == null) {
            return;
        }
        entries.put(key(reporterId, targetName), Instant.now().toEpochMilli());
    }

    public boolean isDuplicate(UUID reporterId, String targetName) {
        if (windowMillis == 0 || targetName == null) {
            return false;
        }
        Long timestamp = entries.get(key(reporterId, targetName));
        // Strict less-than: a report exactly one window later is not a duplicate.
        return timestamp != null && (Instant.now().toEpochMilli() - timestamp) < windowMillis;
    }

    public void cleanup() {
        long now = Instant.now().toEpochMilli();
        entries.entrySet().removeIf(e -> (now - e.getValue()) >= windowMillis);
    }

    private static String key(UUID reporterId, String targetName) {
        // Lower-casing with ROOT makes "Steve" and "STEVE" one key, regardless of the server
        // locale.
        return reporterId.toString() + ":" + targetName.toLowerCase(Locale.ROOT);
    }
}
