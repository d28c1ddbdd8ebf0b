package com.dalvatix.minecraft.gui;

import com.dalvatix.minecraft.model.BundleSummary;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Thin Bukkit adapter for the bundled-reports menu. Renders a cluster of
 * reports grouped by target player, plus a Close button.
 *
 * <p>Pure layout knowledge lives in {@link BundledReportsMenuLayout}.
 */
public final class BundledReportsMenuBuilder {

    private final NamespacedKey actionKey;
    private final List<BundleSummary> bundles;
    private final String title;

    /**
     * Every staff menu builder derives the same "rt_staff_action" key from the plugin, so click
     * handling can read any menu's items with one key.
     */
    public BundledReportsMenuBuilder(Plugin plugin, List<BundleSummary> bundles, String title) {
        this.actionKey = new NamespacedKey(plugin, "rt_staff_action");
        this.bundles = bundles;
        this.title = title;
    }

    /**
     * Each call makes a new inventory with a fresh StaffMenuHolder; the result is not cached.
     */
    public Inventory build() {
        List<MenuItem> layout = BundledReportsMenuLayout.compute(bundles);
        return MenuRenderer.render(new StaffMenuHolder(), BundledReportsMenuLayout.INVENTORY_SIZE,
                title, layout, actionKey);
    }

    /**
     * Package-private passthrough to BundledReportsMenuLayout.materialFor.
     */
    static Material bundleMaterial(BundleSummary bundle) {
        return BundledReportsMenuLayout.materialFor(bundle);
    }
}
