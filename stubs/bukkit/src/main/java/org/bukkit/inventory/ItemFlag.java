package org.bukkit.inventory;

/**
 * Stand-in: parts of an item's tooltip that can be hidden.
 */
public enum ItemFlag {
    HIDE_ENCHANTS
}
