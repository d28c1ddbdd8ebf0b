/*
 * Turns BundleSummary records into chat lines that use '&' color codes. formatBundleList writes a
 * header with the target count, then the lines from formatBundleSummary for each bundle, each
 * followed by a blank separator line. A single summary has four lines, plus a HIGH RISK line when
 * its flag is set.
 */
package com.dalvatix.minecraft.util;

import com.dalvatix.minecraft.model.BundleSummary;

import java.util.ArrayList;
import java.util.List;

public final class BundleFormatter {

    private static final String PREFIX = "&b[DalvaTix]&r ";

    private BundleFormatter() {}

    public static List<String> formatBundleSummary(BundleSummary bundle) {
        List<String> lines = new ArrayList<>();
        // Red for 5 or more reports, yellow for 3 or 4, and green below that; for example, 4
        // reports gives "&e".
        String countColor = reportCountColor(bundle.reportCount());

        lines.add(PREFIX + "&6" + bundle.target()
                + " &7(" + countColor + bundle.reportCount() + " reports&7)");
        lines.add("  &7Reporters: &f" + bundle.uniqueReporters());
        lines.add("  &7Last Category: &f" + bundle.lastCategory());
        lines.add("  &7Reported: &f" + formatDate(bundle.lastReportedAt()));

        if (bundle.highRisk()) {
            lines.add("  &4&lHIGH RISK");
        }

        return lines;
    }

    public static List<String> formatBundleList(List<BundleSummary> bundles) {
        // An empty input gives a single message line in an immutable List.of, unlike the mutable
        // ArrayList returned otherwise.
        if (bundles.isEmpty()) {
            return List.of(PREFIX + "&eNo bundled reports found.");
        }

        List<String> lines = new ArrayList<>();
        lines.add(PREFIX + "&6=== Bundled Reports (" + bundles.size() + " targets) ===");

        for (BundleSummary bundle : bundles) {
            lines.addAll(formatBundleSummary(bundle));
            // The blank line also follows the last bundle, so the output always ends with an empty
            // string.
            lines.add("");
        }

        return lines;
    }

    private static String reportCountColor(int count) {
        if (count >= 5) return "&c";
        if (count >= 3) return "&e";
        return "&a";
    }

    /**
     * Keeps only the text before the first 'T', so an ISO timestamp shows just its date part. Null
     * or empty input gives "-". Text with no 'T', or with 'T' at index 0, is returned unchanged.
     */
    private static String formatDate(String isoDate) {
        if (isoDate == null || isoDate.isEmpty()) return "-";
        int tIndex = isoDate.indexOf('T');
        return tIndex > 0 ? isoDate.substring(0, tIndex) : isoDate;
    }
}
