package com.dalvatix.minecraft.service;

import com.dalvatix.minecraft.model.SanctionRecord;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Pure command-text parser. Recognizes a mapped moderation command and builds
 * a {@link SanctionRecord}.
 *
 * <p>Pure Java (no Bukkit). Detection depends only on the leading command
 * label; durations are not parsed, so every record is non-permanent with no
 * duration.</p>
 */
public final class SanctionCommandParser {

    private SanctionCommandParser() {}

    /**
     * Parse a raw command string (with or without its leading {@code /}) into a
     * {@link SanctionRecord}.
     *
     * @param rawCommand         the full command line, e.g. "/ban Steve reason"
     * @param actionByCommand    mapped command label (no slash, lowercase) to
     *                           normalized action
     * @param moderatorName      the issuing staff member
     * @param timestampMillis    time the command was issued
     * @return the parsed record, or {@code null} if this is not a captured
     *         moderation command or its target is missing
     */
    public static SanctionRecord parse(String rawCommand,
                                       Map<String, String> actionByCommand,
                                       String moderatorName,
                                       long timestampMillis) {
        if (rawCommand == null || actionByCommand == null) {
            return null;
        }

        String trimmed = rawCommand.strip();
        if (trimmed.startsWith("/")) {
            // Stripped again after the slash so "/ ban Steve" still parses.
            trimmed = trimmed.substring(1).strip();
        }
        if (trimmed.isEmpty()) {
            return null;
        }

        // Splits on runs of whitespace. trimmed has no leading space, so tokens[0] is the command
        // label.
        String[] tokens = trimmed.split("\\s+");
        // Lookup uses the lowercased label, so map keys must be lowercase to match.
        String command = tokens[0].toLowerCase(Locale.ROOT);
        String action = actionByCommand.get(command);
        if (action == null) {
            return null;
        }

        // A moderation command must name a target.
        if (tokens.length < 2 || tokens[1].isBlank()) {
            return null;
        }
        String target = tokens[1];

        String reason = null;
        if (tokens.length > 2) {
            // The reason is rejoined with single spaces, so the original spacing is lost.
            reason = String.join(" ", Arrays.copyOfRange(tokens, 2, tokens.length));
        }

        // Target "Steve", action "ban" and timestamp 12345 give "ban:steve:12345". The record
        // keeps the original case of the target.
        String externalId = action + ":" + target.toLowerCase(Locale.ROOT) + ":" + timestampMillis;
        return new SanctionRecord(target, action, reason, moderatorName,
                false, null, "command", externalId);
    }
}
