/*
 * Bukkit's view also has a bottom inventory; this has none.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/**
 * Stand-in: a menu as one player sees it.
 */
public final class InventoryView {

    private final HumanEntity player;
    private final Inventory top;

    public InventoryView(HumanEntity player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
