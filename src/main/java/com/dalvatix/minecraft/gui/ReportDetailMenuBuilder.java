package com.dalvatix.minecraft.gui;

import com.dalvatix.minecraft.model.LocalArchive;
import com.dalvatix.minecraft.model.LocalNote;
import com.dalvatix.minecraft.model.ReportDetail;
import com.dalvatix.minecraft.model.TrustScore;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Thin Bukkit adapter for the report-detail menu. Produces a 6-row
 * single-report view with a trust-score header, report info, description,
 * evidence, local notes panel, moderation buttons (Kick/Ban/Add Note),
 * an archive toggle, and back + close buttons at slots {@code 49}
 * and {@code 53}.
 *
 * <p>Pure layout knowledge lives in {@link ReportDetailMenuLayout}.
 */
public final class ReportDetailMenuBuilder {

    private final NamespacedKey actionKey;

    public ReportDetailMenuBuilder(Plugin plugin) {
        // Same key name as the other staff menus, so one click handler reads them all.
        this.actionKey = new NamespacedKey(plugin, "rt_staff_action");
    }

    public Inventory build(ReportDetail report, TrustScore trustScore,
                           List<LocalNote> notes, LocalArchive archiveInfo) {
        // Same as the five-argument build with offline set to false.
        return build(report, trustScore, notes, archiveInfo, false);
    }

    public Inventory build(ReportDetail report, TrustScore trustScore,
                           List<LocalNote> notes, LocalArchive archiveInfo,
                           boolean offline) {
        List<MenuItem> layout =
                ReportDetailMenuLayout.compute(report, trustScore, notes, archiveInfo, offline);
        // "&r" resets the grey colour before the report heading. Offline report 12 gets the title
        // "&8(Offline) &r&c&lReport #12".
        String titlePrefix = offline ? "&8(Offline) &r" : "";
        return MenuRenderer.render(new StaffMenuHolder(),
                ReportDetailMenuLayout.INVENTORY_SIZE,
                titlePrefix + "&c&lReport #" + report.id(),
                layout,
                actionKey);
    }

    /**
     * Package-private passthrough to ReportDetailMenuLayout.wordWrap.
     */
    static List<String> wordWrap(String text, int maxWidth) {
        return ReportDetailMenuLayout.wordWrap(text, maxWidth);
    }
}
