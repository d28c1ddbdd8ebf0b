package org.bukkit.inventory;

/**
 * Stand-in: what owns an inventory; plug-ins tell their menus apart by it.
 */
public interface InventoryHolder {

    Inventory getInventory();
}
