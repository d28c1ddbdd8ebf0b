package org.bukkit;

/**
 * Stand-in: the item materials the plug-in's menus use.
 */
public enum Material {
    ARROW, BARRIER, BOOK, COMPASS, CYAN_WOOL, GRAY_WOOL, GREEN_WOOL, LEATHER_BOOTS, LIME_WOOL, ORANGE_WOOL,
    PAPER, PLAYER_HEAD, PURPLE_WOOL, REDSTONE_TORCH, RED_WOOL, STONE, WHITE_WOOL, WRITABLE_BOOK, YELLOW_WOOL
}
