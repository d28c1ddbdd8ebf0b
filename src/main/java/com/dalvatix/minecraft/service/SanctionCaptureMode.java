package com.dalvatix.minecraft.service;

import java.util.Locale;

/**
 * Decides how sanctions are captured: {@code auto} (default) prefers LiteBans
 * when it is present and falls back to command interception, {@code litebans}
 * forces the LiteBans API, {@code commands} forces command interception.
 */
public enum SanctionCaptureMode {
    /** Capture disabled. */
    NONE,
    /** Logged from the LiteBans API. */
    LITEBANS,
    /** Parsed from moderation commands. */
    COMMANDS;

    /**
     * @param enabled          whether sanction capture is enabled
     * @param mode             the configured source ("auto", "litebans", "commands")
     * @param litebansPresent  whether LiteBans is present
     */
    public static SanctionCaptureMode resolve(boolean enabled, String mode, boolean litebansPresent) {
        if (!enabled) {
            return NONE;
        }
        // A null mode counts as "auto". Trimming and lowercasing let " LiteBans " match.
        String normalized = mode == null ? "auto" : mode.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "litebans" -> LITEBANS;
            case "commands" -> COMMANDS;
            // Unknown strings behave like "auto" rather than disabling capture. An explicit
            // "litebans" is returned even when LiteBans is absent.
            default -> litebansPresent ? LITEBANS : COMMANDS; // "auto" or unknown
        };
    }
}
