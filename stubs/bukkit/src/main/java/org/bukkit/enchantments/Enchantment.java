package org.bukkit.enchantments;

/**
 * Stand-in: the enchantments the plug-in puts on menu items for their glint.
 */
public enum Enchantment {
    LUCK_OF_THE_SEA
}
