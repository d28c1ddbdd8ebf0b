package com.dalvatix.minecraft.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * {@link InventoryHolder} that anchors a plugin inventory so the open menu
 * can be identified by its holder type.
 */
public abstract class RtMenuHolder implements InventoryHolder {
    private Inventory inventory;

    /**
     * getInventory returns null until this has been called.
     */
    void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
