package com.dalvatix.minecraft.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Pure layout for the category selection menu (27 slots).
 */
public final class CategoryMenuLayout {

    /**
     * 27 slots is three rows of nine.
     */
    public static final int INVENTORY_SIZE = 27;
    /**
     * Slots 10 to 16 allow at most seven categories.
     */
    public static final int CATEGORY_START_SLOT = 10;
    public static final int CATEGORY_END_SLOT = 16;
    /**
     * Slot 22 is the middle of the bottom row.
     */
    public static final int CANCEL_SLOT = 22;

    /**
     * Same string as ConfirmMenuLayout.ACTION_CANCEL, so one check in the listener covers both
     * menus.
     */
    public static final String ACTION_CANCEL = "confirm:cancel";
    public static final String ACTION_CATEGORY_PREFIX = "category:";

    private CategoryMenuLayout() {
    }

    /**
     * Builds category items starting at slot 10, stopping at 16. Overflow categories are omitted.
     * A cancel item is always appended at slot 22.
     */
    public static List<MenuItem> compute(List<CategoryDisplay> categories) {
        List<MenuItem> items = new ArrayList<>();

        int slot = CATEGORY_START_SLOT;
        for (CategoryDisplay cat : categories) {
            // With nine categories, the first seven take slots 10 to 16 and two are dropped. An
            // empty list yields only the cancel item.
            if (slot > CATEGORY_END_SLOT) break;
            items.add(new MenuItem(
                    slot,
                    cat.material(),
                    "&f" + cat.label(),
                    List.of("&7" + cat.description()),
                    false,
                    Map.of("action", ACTION_CATEGORY_PREFIX + cat.slug())));
            slot++;
        }

        items.add(MenuItem.plain(CANCEL_SLOT, Material.BARRIER, "&cCancel", Map.of("action", ACTION_CANCEL)));
        return items;
    }
}
