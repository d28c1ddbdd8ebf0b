/*
 * Builds the confirm menu from a session's target, category, reason and URLs. ConfirmMenuLayout
 * places the items, and MenuRenderer renders them under the shared "rt_action" key.
 */
package com.dalvatix.minecraft.gui;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public final class ConfirmMenuBuilder {

    private final NamespacedKey actionKey;
    private final String title;

    public ConfirmMenuBuilder(Plugin plugin, String title) {
        this.actionKey = new NamespacedKey(plugin, "rt_action");
        this.title = title;
    }

    public Inventory build(ReportSession session) {
        List<MenuItem> layout = ConfirmMenuLayout.compute(session);
        return MenuRenderer.render(new ReportMenuHolder(), ConfirmMenuLayout.INVENTORY_SIZE,
                title, layout, actionKey);
    }
}
