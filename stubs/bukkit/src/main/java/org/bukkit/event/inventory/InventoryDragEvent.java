package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.inventory.InventoryView;

/**
 * Stand-in: an item dragged over raw slots of the open view.
 */
public final class InventoryDragEvent extends InventoryEvent {

    private final Set<Integer> rawSlots;

    public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
