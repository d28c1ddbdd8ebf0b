package com.dalvatix.minecraft.service;

import com.dalvatix.minecraft.model.SanctionRecord;

import java.util.Locale;

import litebans.api.Entry;

/**
 * Pure translation layer from a LiteBans {@link litebans.api.Entry} to the plugin's
 * {@link SanctionRecord}. Touches nothing beyond reading the Entry's getters.
 */
public final class SanctionMapper {

    private SanctionMapper() {}

    /**
     * Convert a LiteBans Entry plus a resolved username into a SanctionRecord.
     *
     * @param entry            the LiteBans history entry
     * @param resolvedUsername the player's username
     * @return a populated SanctionRecord, or null if the entry or username is missing
     *         or the entry type is unrecognised
     */
    public static SanctionRecord fromEntry(Entry entry, String resolvedUsername) {
        if (entry == null || resolvedUsername == null || resolvedUsername.isBlank()) {
            return null;
        }

        String action = normalizeType(entry.getType());
        if (action == null) {
            return null;
        }

        // Permanent entries never get a duration, whatever their dates are.
        boolean permanent = entry.isPermanent();
        Integer durationSeconds = null;

        if (!permanent) {
            long start = entry.getDateStart();
            long end = entry.getDateEnd();
            // An end of 0, or an end not after the start, leaves the duration null. For example, a
            // start of 1000 and an end of 3601000 give 3600 s.
            if (end > 0 && end > start) {
                long seconds = (end - start) / 1000L;
                // Gaps under one second truncate to 0 and stay null.
                if (seconds > 0) {
                    // Capped so very long spans fit in an int instead of wrapping negative.
                    durationSeconds = (int) Math.min(seconds, Integer.MAX_VALUE);
                }
            }
        }

        return new SanctionRecord(
                resolvedUsername,
                action,
                entry.getReason(),
                entry.getExecutorName(),
                permanent,
                durationSeconds,
                "litebans",
                String.valueOf(entry.getId())
        );
    }

    /**
     * Normalize a LiteBans entry type to the canonical sanction action string.
     * Returns null for unknown types so callers can skip them.
     */
    static String normalizeType(String type) {
        if (type == null) return null;
        return switch (type.trim().toLowerCase(Locale.ROOT)) {
            // "ipban" is folded into "ban" and "warning" into "warn", so downstream sees one
            // action name each.
            case "ban", "ipban" -> "ban";
            case "mute" -> "mute";
            case "kick" -> "kick";
            case "warn", "warning" -> "warn";
            default -> null; // unknown type: skip rather than misclassify
        };
    }
}
