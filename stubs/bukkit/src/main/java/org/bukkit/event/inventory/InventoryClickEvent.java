package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Stand-in: a click on a raw slot of the open view; slots below the menu's size are the menu's.
 */
public final class InventoryClickEvent extends InventoryEvent {

    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        super(view);
        this.rawSlot = rawSlot;
    }

    public ItemStack getCurrentItem() {
        return rawSlot >= 0 && rawSlot < getView().getTopInventory().getSize()
                ? getView().getTopInventory().getItem(rawSlot) : null;
    }
}
