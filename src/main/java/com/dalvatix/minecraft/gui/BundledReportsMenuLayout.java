/*
 * Builds the item list for the bundled-reports menu as plain data, without creating any Bukkit
 * items. Each bundle summary becomes a colored wool item, placed in slots that follow the input
 * order from slot 0. A Close barrier is always appended at the centre of the bottom row. The
 * renderer fills an inventory of INVENTORY_SIZE from this list. Click handling reads the "action"
 * entry, which is "close" or "bundle:" followed by the target.
 */
package com.dalvatix.minecraft.gui;

import com.dalvatix.minecraft.model.BundleSummary;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Pure layout describing the bundled reports menu: up to 45 bundle items
 * (rows 1-5) plus a Close button at slot {@link #CLOSE_SLOT} (row 6, center).
 */
public final class BundledReportsMenuLayout {

    /**
     * Six rows of nine slots.
     */
    public static final int INVENTORY_SIZE = 54;
    /**
     * Bundle i goes to slot i, so 45 fills rows one to five and keeps bundles out of the bottom
     * row.
     */
    public static final int MAX_BUNDLES = 45;
    /**
     * The bottom row starts at slot 45, so 45 + 4 is its centre column.
     */
    public static final int CLOSE_SLOT = 49;

    public static final String ACTION_CLOSE = "close";
    /**
     * The bundle target is appended to this prefix, so a click handler must strip it to recover
     * the target.
     */
    public static final String ACTION_BUNDLE_PREFIX = "bundle:";

    private BundledReportsMenuLayout() {}

    public static List<MenuItem> compute(List<BundleSummary> bundles) {
        List<MenuItem> items = new ArrayList<>();
        // A null list counts as empty, which leaves only Close; a list of 50 bundles gives a count
        // of 45 and the last five are not shown.
        int count = Math.min(bundles == null ? 0 : bundles.size(), MAX_BUNDLES);
        for (int i = 0; i < count; i++) {
            BundleSummary bundle = bundles.get(i);
            List<String> lore = new ArrayList<>();
            lore.add("&7Reporters: &f" + bundle.uniqueReporters());
            lore.add("&7Last: &f" + bundle.lastCategory());
            lore.add("&7Reported: &f" + bundle.lastReportedAt());
            if (bundle.highRisk()) {
                lore.add("&c&lHIGH RISK");
            }
            items.add(new MenuItem(
                    i,
                    materialFor(bundle),
                    "&f" + bundle.target() + " &7(" + bundle.reportCount() + " reports)",
                    lore,
                    false,
                    Map.of("action", ACTION_BUNDLE_PREFIX + bundle.target())));
        }

        items.add(MenuItem.plain(CLOSE_SLOT, Material.BARRIER, "&cClose", Map.of("action", ACTION_CLOSE)));
        return items;
    }

    /**
     * High risk outranks report count: a high-risk bundle with one report is red; otherwise 3 or
     * more reports give orange and 1 or 2 give yellow.
     */
    public static Material materialFor(BundleSummary bundle) {
        if (bundle.highRisk()) return Material.RED_WOOL;
        if (bundle.reportCount() >= 3) return Material.ORANGE_WOOL;
        return Material.YELLOW_WOOL;
    }
}
