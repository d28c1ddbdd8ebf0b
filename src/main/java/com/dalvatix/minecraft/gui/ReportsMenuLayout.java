/*
 * Builds the reports inventory as a list of menu items for a 54-slot, six-row grid, computed only
 * from the API response and the view flags. Reports are sorted by priority rank and then newest
 * first, and placed one per slot in the top five rows. The bottom row holds paging arrows, the
 * status and archived filters, a close button and a page indicator. Control items carry an
 * "action" entry in their map, and report items carry the report id as a Long. The static label,
 * colour and rank helpers are public and are also used by the layout itself.
 */
package com.dalvatix.minecraft.gui;

import com.dalvatix.minecraft.model.ReportSummary;
import com.dalvatix.minecraft.model.ReportsResponse;
import com.dalvatix.minecraft.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

/**
 * Computes the body layout of the reports GUI as a pure function of the
 * API response and the active filter.
 */
public final class ReportsMenuLayout {
    /**
     * Six rows of nine slots: 0–44 hold reports and 45–53 form the control row.
     */
    public static final int INVENTORY_SIZE = 54;
    /**
     * Equal to PREV_PAGE_SLOT, so report items never spill into the control row.
     */
    public static final int MAX_REPORTS = 45;
    public static final int PREV_PAGE_SLOT = 45;
    public static final int FILTER_ALL_SLOT = 46;
    public static final int FILTER_PENDING_SLOT = 47;
    public static final int FILTER_ACCEPTED_SLOT = 48;
    public static final int FILTER_DECLINED_SLOT = 49;
    public static final int CLOSE_SLOT = 50;
    public static final int PAGE_INDICATOR_SLOT = 51;
    public static final int FILTER_ARCHIVED_SLOT = 52;
    public static final int NEXT_PAGE_SLOT = 53;
    public static final int DESCRIPTION_TRUNCATE_CHARS = 60;

    public static final String ACTION_CLOSE = "close";
    /**
     * The target page number is appended, for example "page:3".
     */
    public static final String ACTION_PAGE_PREFIX = "page:";
    public static final String ACTION_FILTER_ALL = "filter:all";
    public static final String ACTION_FILTER_PENDING = "filter:pending";
    public static final String ACTION_FILTER_ACCEPTED = "filter:accepted";
    public static final String ACTION_FILTER_DECLINED = "filter:declined";
    public static final String ACTION_FILTER_ARCHIVED = "filter:archived";

    private ReportsMenuLayout() {
    }

    /**
     * Both shorter overloads default offline to false, and this one also defaults archivedView to
     * false.
     */
    public static List<MenuItem> compute(ReportsResponse response, String currentFilter) {
        return compute(response, currentFilter, false, false);
    }

    public static List<MenuItem> compute(ReportsResponse response, String currentFilter, boolean archivedView) {
        return compute(response, currentFilter, archivedView, false);
    }

    public static List<MenuItem> compute(
        ReportsResponse response,
        String currentFilter,
        boolean archivedView,
        boolean offline
    ) {
        List<MenuItem> items = new ArrayList<>();
        // Sorts a copy, so the response's own list keeps its order.
        List<ReportSummary> sorted = sortReports(response.reports());

        // The report at sorted index i goes into slot i, and any report beyond the 45th is not
        // shown.
        int count = Math.min(sorted.size(), MAX_REPORTS);
        for (int i = 0; i < count; i++) {
            items.add(reportItem(i, sorted.get(i)));
        }

        // Only shown past page 1: on page 3 it carries "page:2", and on page 1 slot 45 stays
        // empty.
        if (response.currentPage() > 1) {
            items.add(MenuItem.plain(PREV_PAGE_SLOT, Material.ARROW, "&ePrevious Page",
                Map.of("action", ACTION_PAGE_PREFIX + (response.currentPage() - 1))));
        }

        // In the archived view every status filter, including All, is inactive, and only the
        // Archived button at slot 52 is marked active.
        items.add(filterItem(FILTER_ALL_SLOT, Material.PAPER, "&fAll Reports", ACTION_FILTER_ALL,
            !archivedView && currentFilter == null));
        // Labels come from statusDisplayName, so "pending" shows as "Open", "accepted" as
        // "Resolved" and "declined" as "Dismissed".
        items.add(filterItem(FILTER_PENDING_SLOT, Material.YELLOW_WOOL,
            "&e" + statusDisplayName("pending"), ACTION_FILTER_PENDING,
            !archivedView && "pending".equals(currentFilter)));
        items.add(filterItem(FILTER_ACCEPTED_SLOT, Material.LIME_WOOL,
            "&a" + statusDisplayName("accepted"), ACTION_FILTER_ACCEPTED,
            !archivedView && "accepted".equals(currentFilter)));
        items.add(filterItem(FILTER_DECLINED_SLOT, Material.RED_WOOL,
            "&c" + statusDisplayName("declined"), ACTION_FILTER_DECLINED,
            !archivedView && "declined".equals(currentFilter)));

        items.add(MenuItem.plain(CLOSE_SLOT, Material.BARRIER, "&cClose",
            Map.of("action", ACTION_CLOSE)));

        // Offline mode still uses slot 51, but swaps the paper for a torch and moves the page
        // count into its last lore line.
        if (offline) {
            items.add(new MenuItem(
                PAGE_INDICATOR_SLOT,
                Material.REDSTONE_TORCH,
                "&c&lOffline Mode",
                List.of(
                    "&7Showing local reports only.",
                    "&7Backend unreachable — cross-server",
                    "&7reports and moderation verdicts hidden.",
                    "",
                    "&6Page " + response.currentPage() + " of " + response.totalPages()
                ),
                true,
                Map.of()
            ));
        } else {
            items.add(new MenuItem(
                PAGE_INDICATOR_SLOT,
                Material.PAPER,
                "&6Page " + response.currentPage() + " of " + response.totalPages(),
                List.of(),
                false,
                Map.of()
            ));
        }

        items.add(filterItem(FILTER_ARCHIVED_SLOT, Material.GRAY_WOOL, "&7Archived", ACTION_FILTER_ARCHIVED,
            archivedView));

        // Omitted on the last page: with page 2 of 2 there is no next arrow, and with zero total
        // pages there is none either.
        if (response.currentPage() < response.totalPages()) {
            items.add(MenuItem.plain(NEXT_PAGE_SLOT, Material.ARROW, "&eNext Page",
                Map.of("action", ACTION_PAGE_PREFIX + (response.currentPage() + 1))));
        }
        return items;
    }

    /**
     * The "Claimed by" line needs both a positive reviewerId and a non-empty name, but the active
     * flag passed to MenuItem depends only on reviewerId > 0. The priority line is left out when
     * priorityLabel returns null.
     */
    private static MenuItem reportItem(int slot, ReportSummary report) {
        String displayName = "&f#" + report.id() + " - " + report.offenderUsername()
            + (report.highRisk() ? " &c[HIGH RISK]" : "");
        List<String> lore = new ArrayList<>();
        String priority = priorityLabel(report.priority());
        if (priority != null) lore.add(priority);
        if (report.highRisk()) lore.add("&c&lHIGH RISK OFFENDER");
        lore.add("&7Category: &f" + report.category());
        lore.add("&7Status: &f" + report.status());
        lore.add("&7Date: &f" + report.createdAt());
        if (report.reviewerId() > 0 && !report.reviewerName().isEmpty()) {
            lore.add("&7Claimed by: &b" + report.reviewerName());
        }
        lore.add("");
        // The description is limited to DESCRIPTION_TRUNCATE_CHARS by StringUtil.truncate.
        lore.add("&7" + StringUtil.truncate(report.description(), DESCRIPTION_TRUNCATE_CHARS));
        lore.add("");
        lore.add("&8Click to view details");

        return new MenuItem(
            slot,
            reportMaterial(report.priority(), report.status()),
            displayName,
            lore,
            report.reviewerId() > 0,
            Map.of(),
            Long.valueOf(report.id())
        );
    }

    private static MenuItem filterItem(int slot, Material material, String name, String action, boolean active) {
        return new MenuItem(slot, material, name, List.of(), active, Map.of("action", action));
    }

    /**
     * Urgent and high priority override the status colour, matched case-insensitively. "URGENT"
     * with status "accepted" gives red wool, while "normal" with "accepted" falls through to lime.
     */
    public static Material reportMaterial(String priority, String status) {
        return switch (priority == null ? "" : priority.toLowerCase(Locale.ROOT)) {
            case "urgent" -> Material.RED_WOOL;
            case "high" -> Material.ORANGE_WOOL;
            default -> statusMaterial(status);
        };
    }

    public static Material statusMaterial(String status) {
        return switch (status == null ? "" : status.toLowerCase(Locale.ROOT)) {
            case "pending" -> Material.YELLOW_WOOL;
            case "accepted" -> Material.LIME_WOOL;
            case "declined" -> Material.RED_WOOL;
            case "archived" -> Material.GRAY_WOOL;
            default -> Material.WHITE_WOOL;
        };
    }

    /**
     * Unrecognised statuses are returned unchanged, and null becomes "Unknown".
     */
    public static String statusDisplayName(String status) {
        return switch (status == null ? "" : status.toLowerCase(Locale.ROOT)) {
            case "pending" -> "Open";
            case "accepted" -> "Resolved";
            case "declined" -> "Dismissed";
            case "archived" -> "Archived";
            default -> status == null ? "Unknown" : status;
        };
    }

    /**
     * Returns null for unknown or missing priorities, which tells reportItem to skip the priority
     * lore line.
     */
    public static String priorityLabel(String priority) {
        return switch (priority == null ? "" : priority.toLowerCase(Locale.ROOT)) {
            case "urgent" -> "&4&l\u26a0 URGENT";
            case "high" -> "&6&l\u26a0 HIGH";
            case "normal" -> "&eNormal Priority";
            case "low" -> "&7Low Priority";
            default -> null;
        };
    }

    /**
     * Unknown or null priorities rank 0, so they sort after "low".
     */
    public static int priorityRank(String priority) {
        return switch (priority == null ? "" : priority.toLowerCase(Locale.ROOT)) {
            case "urgent" -> 4;
            case "high" -> 3;
            case "normal" -> 2;
            case "low" -> 1;
            default -> 0;
        };
    }

    /**
     * Sorts by descending rank, then by createdAt in reverse natural order. For example, an urgent
     * report comes before a high one regardless of date, and of two normal reports the later
     * createdAt comes first.
     */
    public static List<ReportSummary> sortReports(List<ReportSummary> reports) {
        List<ReportSummary> sorted = new ArrayList<>(reports);
        sorted.sort(Comparator.comparingInt((ReportSummary r) -> priorityRank(r.priority())).reversed()
            .thenComparing(ReportSummary::createdAt, Comparator.reverseOrder()));
        return sorted;
    }
}
