/*
 * Builds chat lines for an OffenderProfile. The lines are a header, the report total with an
 * optional high-risk tag, the reporter count, first and last report dates, and then an aliases
 * line and a sanctions line only when there is data for them. formatSanctions returns null when
 * there is nothing to show, and formatProfile uses that null to skip the line. formatNotFound
 * gives a single message line.
 */
package com.dalvatix.minecraft.util;

import com.dalvatix.minecraft.model.OffenderProfile;
import com.dalvatix.minecraft.model.SanctionSummary;

import java.util.ArrayList;
import java.util.List;

public final class OffenderFormatter {

    private static final String PREFIX = "&b[DalvaTix]&r ";

    private OffenderFormatter() {}

    public static List<String> formatProfile(OffenderProfile profile) {
        List<String> lines = new ArrayList<>();

        String displayName = profile.displayName();
        // A null or blank display name falls back to the username for the header.
        if (displayName == null || displayName.isBlank()) {
            displayName = profile.username();
        }

        lines.add(PREFIX + "&6=== Player History: &f" + displayName + " &6===");

        // The thresholds here are lower than in BundleFormatter: 2 reports already gives yellow,
        // and 5 or more gives red.
        String countColor = reportCountColor(profile.totalReports());
        String reportText = "  &7Total Reports: " + countColor + profile.totalReports();
        if (profile.highRisk()) {
            reportText += " &4&l(HIGH RISK)";
        }
        lines.add(reportText);

        lines.add("  &7Unique Reporters: &f" + profile.uniqueReporters());
        lines.add("  &7First Reported: &f" + formatDate(profile.firstReported()));
        lines.add("  &7Last Reported: &f" + formatDate(profile.lastReported()));

        if (profile.aliases() != null && !profile.aliases().isEmpty()) {
            // Each alias is dark gray and separated by a gray comma; an empty or null alias list
            // writes no line.
            lines.add("  &7Aliases: &8" + String.join("&7, &8", profile.aliases()));
        }

        String sanctionsLine = formatSanctions(profile.sanctions());
        if (sanctionsLine != null) {
            lines.add(sanctionsLine);
        }

        return lines;
    }

    /**
     * Lists only the nonzero counts, always in the order warn, mute, kick, ban, separated by a
     * middle dot. For example, warn=2, ban=1 and an active ban give "  &7Sanctions: &e2 warn &7·
     * &e1 ban &7(ban active)". If total is positive but all four counts are zero, the line holds
     * just the label.
     */
    static String formatSanctions(SanctionSummary sanctions) {
        if (sanctions == null || sanctions.total() <= 0) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        if (sanctions.warn() > 0) parts.add("&e" + sanctions.warn() + " warn");
        if (sanctions.mute() > 0) parts.add("&e" + sanctions.mute() + " mute");
        if (sanctions.kick() > 0) parts.add("&e" + sanctions.kick() + " kick");
        if (sanctions.ban() > 0) parts.add("&e" + sanctions.ban() + " ban");

        StringBuilder line = new StringBuilder("  &7Sanctions: ").append(String.join(" &7\u00b7 ", parts));
        List<String> active = new ArrayList<>();
        if (sanctions.activeMute()) active.add("mute");
        if (sanctions.activeBan()) active.add("ban");
        // When both are active they are joined as "(mute & ban active)".
        if (!active.isEmpty()) {
            line.append(" &7(").append(String.join(" & ", active)).append(" active)");
        }
        return line.toString();
    }

    public static List<String> formatNotFound(String username) {
        return List.of(PREFIX + "&eNo report history found for: &f" + username);
    }

    private static String reportCountColor(int count) {
        if (count >= 5) return "&c";
        if (count >= 2) return "&e";
        return "&a";
    }

    /**
     * Gives "-" for null or empty input; otherwise returns the text before the first 'T', so "…T…"
     * becomes just its date part.
     */
    private static String formatDate(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return "-";
        int tIndex = isoDate.indexOf('T');
        return tIndex > 0 ? isoDate.substring(0, tIndex) : isoDate;
    }
}
