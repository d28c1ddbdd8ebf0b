/*
 * Renders a StatsResponse as chat lines: a header, a report total split by status, and an offender
 * count. The high-risk part appears only when that count is above zero. Category and source lines
 * are added only when their maps are non-empty. Entries appear in the iteration order of the maps
 * supplied, so the "Top categories" order comes entirely from the caller's map.
 */
package com.dalvatix.minecraft.util;

import com.dalvatix.minecraft.model.StatsResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class StatsFormatter {

    private static final String PREFIX = "&b[DalvaTix]&r ";

    private StatsFormatter() {}

    public static List<String> formatStats(StatsResponse stats) {
        List<String> lines = new ArrayList<>();

        lines.add(PREFIX + "&6=== Community Stats ===");
        lines.add("  &7Reports: &f" + stats.totalReports() + " total"
                + " &7(&e" + stats.pending() + " pending&7, &a" + stats.accepted() + " accepted&7, &c" + stats.declined() + " declined&7)");
        lines.add("  &7Offenders: &f" + stats.totalOffenders() + " tracked"
                + (stats.highRisk() > 0 ? " &7(&c" + stats.highRisk() + " high-risk&7)" : ""));

        if (!stats.byCategory().isEmpty()) {
            // Each entry becomes "name (count)", and entries are joined by gray commas. For
            // example, two entries with counts 3 and 1 give "&f<name> &7(3)&7, &f<name> &7(1)".
            String cats = stats.byCategory().entrySet().stream()
                    .map(e -> "&f" + e.getKey() + " &7(" + e.getValue() + ")")
                    .collect(Collectors.joining("&7, "));
            lines.add("  &7Top categories: " + cats);
        }

        if (!stats.bySource().isEmpty()) {
            String sources = stats.bySource().entrySet().stream()
                    .map(e -> "&f" + e.getKey() + " &7(" + e.getValue() + ")")
                    .collect(Collectors.joining("&7, "));
            lines.add("  &7Sources: " + sources);
        }

        return lines;
    }
}
