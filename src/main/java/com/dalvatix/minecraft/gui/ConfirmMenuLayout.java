/*
 * Lays out the four confirm-menu items from plain values or from a session. The summary and
 * evidence items carry no action and only display data. Submit and cancel carry action strings
 * that GuiListener matches on click. A null evidence list is treated as empty.
 */
package com.dalvatix.minecraft.gui;

import com.dalvatix.minecraft.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Pure layout for the confirm/submit menu (27 slots).
 */
public final class ConfirmMenuLayout {

    public static final int INVENTORY_SIZE = 27;
    public static final int SUMMARY_SLOT = 11;
    public static final int EVIDENCE_SLOT = 13;
    public static final int SUBMIT_SLOT = 21;
    public static final int CANCEL_SLOT = 23;

    /**
     * Character limits that are passed to StringUtil.truncate for the reason line and for each
     * evidence URL line.
     */
    public static final int REASON_TRUNCATE_CHARS = 60;
    public static final int EVIDENCE_URL_TRUNCATE_CHARS = 50;

    public static final String ACTION_SUBMIT = "confirm:submit";
    /**
     * Same string as CategoryMenuLayout.ACTION_CANCEL, so GuiListener's single cancel check works
     * in both menus.
     */
    public static final String ACTION_CANCEL = "confirm:cancel";

    private ConfirmMenuLayout() {
    }

    /**
     * Always returns exactly four items, in this order: summary at 11, evidence at 13, submit at
     * 21 and cancel at 23.
     */
    public static List<MenuItem> compute(String target, String category, String reason,
            List<String> evidenceUrls) {
        List<MenuItem> items = new ArrayList<>();

        items.add(summaryItem(target, category, reason));
        items.add(evidenceItem(evidenceUrls));
        items.add(MenuItem.plain(SUBMIT_SLOT, Material.LIME_WOOL, "&a&lSubmit Report",
                Map.of("action", ACTION_SUBMIT)));
        items.add(MenuItem.plain(CANCEL_SLOT, Material.RED_WOOL, "&c&lCancel",
                Map.of("action", ACTION_CANCEL)));

        return items;
    }

    public static List<MenuItem> compute(ReportSession session) {
        return compute(session.getTarget(), session.getCategory(), session.getReason(),
                session.getEvidenceUrls());
    }

    private static MenuItem summaryItem(String target, String category, String reason) {
        List<String> lore = new ArrayList<>();
        lore.add("&7Target: &f" + target);
        lore.add("&7Category: &f" + category);
        // An empty lore line separates target and category from the reason.
        lore.add("");
        lore.add("&7Reason: &f" + StringUtil.truncate(reason, REASON_TRUNCATE_CHARS));
        return new MenuItem(SUMMARY_SLOT, Material.PAPER, "&6Report Summary", lore, false, Map.of());
    }

    private static MenuItem evidenceItem(List<String> evidenceUrls) {
        List<String> lore = new ArrayList<>();
        // For example, two URLs give "2 URL(s) attached" followed by two lines starting with "- ".
        int count = evidenceUrls == null ? 0 : evidenceUrls.size();
        lore.add("&7" + count + " URL(s) attached");
        if (evidenceUrls != null) {
            for (String url : evidenceUrls) {
                lore.add("&8- " + StringUtil.truncate(url, EVIDENCE_URL_TRUNCATE_CHARS));
            }
        }
        return new MenuItem(EVIDENCE_SLOT, Material.WRITABLE_BOOK, "&bEvidence", lore, false, Map.of());
    }
}
