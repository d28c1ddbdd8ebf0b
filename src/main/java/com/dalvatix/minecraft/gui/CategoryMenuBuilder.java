/*
 * Turns a list of category displays into the category chest menu. CategoryMenuLayout places the
 * items, and MenuRenderer renders them into an inventory tagged with a new ReportMenuHolder.
 */
package com.dalvatix.minecraft.gui;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public final class CategoryMenuBuilder {

    private final NamespacedKey actionKey;
    private final List<CategoryDisplay> categories;
    private final String title;

    public CategoryMenuBuilder(Plugin plugin, List<CategoryDisplay> categories, String title) {
        // This key must match the "rt_action" key that GuiListener reads, or clicks would find no
        // action.
        this.actionKey = new NamespacedKey(plugin, "rt_action");
        this.categories = categories;
        this.title = title;
    }

    public Inventory build() {
        List<MenuItem> layout = CategoryMenuLayout.compute(categories);
        return MenuRenderer.render(new ReportMenuHolder(), CategoryMenuLayout.INVENTORY_SIZE, title, layout, actionKey);
    }
}
