/*
 * Builds the paginated reports inventory. It composes a title from the archived and offline flags
 * and the response's page numbers, gets the item list from ReportsMenuLayout, and renders both
 * into a new staff-holder inventory. The shorter build overloads all delegate to the four-argument
 * one, using no filter, the non-archived view and online mode. The static helpers forward to the
 * layout class unchanged.
 */
package com.dalvatix.minecraft.gui;

import com.dalvatix.minecraft.model.ReportSummary;
import com.dalvatix.minecraft.model.ReportsResponse;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Thin Bukkit adapter for the paginated reports menu.
 *
 * <p>Pure layout knowledge lives in {@link ReportsMenuLayout}.
 */
public final class ReportsMenuBuilder {

    /**
     * Uses the same "rt_staff_action" key name as the other menu builders, so clicks in every
     * staff menu store their actions under that one key.
     */
    private final NamespacedKey actionKey;

    public ReportsMenuBuilder(Plugin plugin) {
        this.actionKey = new NamespacedKey(plugin, "rt_staff_action");
    }

    public Inventory build(ReportsResponse response) {
        return build(response, null, false, false);
    }

    public Inventory build(ReportsResponse response, String currentFilter) {
        return build(response, currentFilter, false, false);
    }

    public Inventory build(ReportsResponse response, String currentFilter, boolean archivedView) {
        return build(response, currentFilter, archivedView, false);
    }

    public Inventory build(ReportsResponse response, String currentFilter, boolean archivedView,
                           boolean offline) {
        // The offline marker goes before the view label, for example "&8(Offline) &r&8&lArchived
        // Reports &7(Page 2/5)".
        String titlePrefix = archivedView ? "&8&lArchived Reports " : "&c&lStaff Reports ";
        if (offline) {
            titlePrefix = "&8(Offline) &r" + titlePrefix;
        }
        // Page numbers are shown exactly as the response reports them, with no clamping or
        // adjustment.
        String title = titlePrefix + "&7(Page "
                + response.currentPage() + "/" + response.totalPages() + ")";

        // The filter and both flags are passed through unchanged, so the title and the item list
        // are built from the same inputs.
        List<MenuItem> layout = ReportsMenuLayout.compute(response, currentFilter, archivedView, offline);
        return MenuRenderer.render(new StaffMenuHolder(), ReportsMenuLayout.INVENTORY_SIZE,
                title, layout, actionKey);
    }

    static Material reportMaterial(String priority, String status) {
        return ReportsMenuLayout.reportMaterial(priority, status);
    }

    static Material statusMaterial(String status) {
        return ReportsMenuLayout.statusMaterial(status);
    }

    static String statusDisplayName(String status) {
        return ReportsMenuLayout.statusDisplayName(status);
    }

    static String priorityLabel(String priority) {
        return ReportsMenuLayout.priorityLabel(priority);
    }

    static int priorityRank(String priority) {
        return ReportsMenuLayout.priorityRank(priority);
    }

    static List<ReportSummary> sortReports(List<ReportSummary> reports) {
        return ReportsMenuLayout.sortReports(reports);
    }
}
