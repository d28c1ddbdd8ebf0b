/*
 * Turns StatusSnapshot and QueueSnapshot values into chat lines for status output. There are three
 * views: a full report, a one-line availability label, and a queue detail listing. The full report
 * covers the backend probe and auth, then local SQLite and queue counts, sync totals, the outcome
 * of the last sync, and config errors. All times are shown relative to the moment of formatting
 * through formatAgo, so the same snapshot gives different text as time passes.
 */
package com.dalvatix.minecraft.util;

import com.dalvatix.minecraft.model.QueueEntry;
import com.dalvatix.minecraft.model.QueueSnapshot;
import com.dalvatix.minecraft.model.StatusSnapshot;
import com.dalvatix.minecraft.service.HealthState;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public final class StatusFormatter {

    private StatusFormatter() {}

    public static List<String> formatFullStatus(StatusSnapshot snap) {
        List<String> lines = new ArrayList<>();

        lines.add("&7=== Status ===");

        String stateColor = healthColor(snap.healthState());
        lines.add("&7-- Backend (probed " + formatAgo(snap.lastHealthCheck()) + ") --");
        lines.add("  &7Endpoint: &f" + snap.endpoint());
        lines.add("  &7Probe: " + stateColor + snap.healthState()
                + " &7(last healthy " + formatAgo(snap.lastHealthy()) + ")");

        // A null authenticated value means auth state is not known. When the probe is failing, the
        // label adds that hint instead of showing a bare unknown.
        Boolean auth = snap.authenticated();
        String authLabel;
        if (auth == null) {
            authLabel = snap.healthState() == HealthState.UNHEALTHY
                    ? "&eunknown &7(probe failing)"
                    : "&eunknown";
        } else {
            authLabel = auth ? "&ayes" : "&cno";
        }
        lines.add("  &7Auth: " + authLabel);

        lines.add("&7-- Local --");
        lines.add("  &7SQLite: " + (snap.sqliteHealthy() ? "&aOK" : "&cUNAVAILABLE"));
        lines.add("  &7Queue: &e" + snap.pendingCount() + " pending&7, &c"
                + snap.retryingCount() + " retrying&7, &4" + snap.deadLetterCount() + " dead-letter");
        StringBuilder syncLine = new StringBuilder("  &7Sync: &a")
                .append(snap.totalSynced()).append(" synced&7, ")
                .append("&c").append(snap.totalFailed()).append(" failed&7, ")
                .append("&4").append(snap.totalDeadLettered()).append(" dead-lettered");
        // The paused note is shown only when the backend is unhealthy and the config is ready. A
        // config that is not ready is reported through its own errors further down.
        if (snap.healthState() == HealthState.UNHEALTHY && snap.configured()) {
            syncLine.append(" &7(&epaused: backend unhealthy&7)");
        }
        lines.add(syncLine.toString());
        String lastSyncLabel;
        if (snap.lastSyncAttempt() == null) {
            lastSyncLabel = "never";
        } else {
            String ago = formatAgo(snap.lastSyncAttempt());
            // The last sync counts as succeeded when the last success is at or after the last
            // attempt. For example, an attempt at 10:00 with a success at 10:00 succeeded, but a
            // success at 09:55 means the 10:00 attempt failed. A failure while the backend is
            // healthy is labelled separately, because it points to a cause other than
            // reachability.
            boolean wasSuccess = snap.lastSyncSuccess() != null
                    && !snap.lastSyncSuccess().isBefore(snap.lastSyncAttempt());
            if (wasSuccess) {
                lastSyncLabel = ago + " (&asucceeded&7)";
            } else if (snap.healthState() == HealthState.HEALTHY) {
                lastSyncLabel = ago + " (&cfailed&7, backend reachable)";
            } else {
                lastSyncLabel = ago + " (&cfailed&7)";
            }
        }
        lines.add("  &7Last sync: " + lastSyncLabel);

        if (snap.configured()) {
            lines.add("  &7Config: &aOK");
        } else {
            lines.add("  &7Config: &cNOT READY");
            // Each config error gets its own indented red line, and these lines appear only when
            // the config is not ready.
            for (String err : snap.configErrors()) {
                lines.add("    &c- " + err);
            }
        }

        return lines;
    }

    public static List<String> formatMinimalStatus(StatusSnapshot snap) {
        List<String> lines = new ArrayList<>();
        String label;
        // An unconfigured or unhealthy backend gives red "unavailable" and HEALTHY gives green
        // "operational". UNKNOWN falls through to the same word "unavailable", but in yellow.
        if (!snap.configured() || snap.healthState() == HealthState.UNHEALTHY) {
            label = "&cunavailable";
        } else if (snap.healthState() == HealthState.HEALTHY) {
            label = "&aoperational";
        } else {
            label = "&eunavailable";
        }
        lines.add("&7DalvaTix: " + label);
        return lines;
    }

    public static List<String> formatQueueSummary(QueueSnapshot queue) {
        List<String> lines = new ArrayList<>();
        lines.add("&7=== Queue Detail ===");

        if (queue.pendingEntries().isEmpty()) {
            lines.add("  &7Pending: &anone");
        } else {
            lines.add("  &ePending (" + queue.pendingEntries().size() + "):");
            for (QueueEntry entry : queue.pendingEntries()) {
                lines.add("    &7#" + entry.id() + " &f" + entry.targetName()
                        + " &7(age: " + formatAgo(parseInstant(entry.createdAt()))
                        + ", attempts: " + entry.attempts() + ")");
            }
        }

        if (queue.failedEntries().isEmpty()) {
            lines.add("  &7Failed: &anone");
        } else {
            lines.add("  &cFailed (" + queue.failedEntries().size() + "):");
            for (QueueEntry entry : queue.failedEntries()) {
                // A null error is shown as "unknown". Errors longer than 40 characters are cut to
                // 37 characters plus "...", so a 50-character error becomes exactly 40 characters.
                String error = entry.error() != null ? entry.error() : "unknown";
                lines.add("    &7#" + entry.id() + " &f" + entry.targetName()
                        + " &7(attempts: " + entry.attempts() + ", error: &c" + truncate(error, 40) + "&7)");
            }
        }

        lines.add("  &7Dead-letter: &4" + queue.deadLetterCount());
        return lines;
    }

    /**
     * Uses whole units with truncation: 125 seconds gives "2m ago", 90 minutes gives "1h ago", and
     * 30 hours gives "1d ago". An instant in the future gives a negative duration, which prints as
     * "just now".
     */
    static String formatAgo(Instant instant) {
        if (instant == null) return "never";
        Duration d = Duration.between(instant, Instant.now());
        long totalSeconds = d.toSeconds();
        if (totalSeconds < 0) return "just now";
        if (totalSeconds < 60) return totalSeconds + "s ago";
        long minutes = d.toMinutes();
        if (minutes < 60) return minutes + "m ago";
        long hours = d.toHours();
        if (hours < 24) return hours + "h ago";
        long days = d.toDays();
        return days + "d ago";
    }

    /**
     * Any parse failure returns null instead of throwing, so one malformed timestamp cannot break
     * the queue listing.
     */
    private static Instant parseInstant(String isoString) {
        if (isoString == null || isoString.isBlank()) return null;
        try {
            return Instant.parse(isoString);
        } catch (Exception e) {
            return null;
        }
    }

    private static String truncate(String s, int max) {
        if (s.length() <= max) return s;
        return s.substring(0, max - 3) + "...";
    }

    /**
     * Covers all three HealthState constants. A null state throws NullPointerException from the
     * switch.
     */
    private static String healthColor(HealthState state) {
        return switch (state) {
            case HEALTHY -> "&a";
            case UNHEALTHY -> "&c";
            case UNKNOWN -> "&e";
        };
    }
}
