package com.dalvatix.minecraft.gui;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/**
 * Declarative description of a single inventory slot. Produced by the pure
 * layout classes (which know nothing about Bukkit {@code ItemStack} building)
 * and consumed by {@link MenuRenderer} which does the Bukkit work.
 *
 * <p>Color tags in {@link #displayName()} and {@link #lore()} use ampersand
 * codes ({@code &7}, {@code &f}, etc.) and are converted by
 * {@link com.dalvatix.minecraft.util.MessageUtil#colorize(String)} at
 * render time.
 *
 * @param slot          destination slot in the inventory (0-indexed)
 * @param material      Bukkit material to render
 * @param displayName   color-tagged display name
 * @param lore          color-tagged lore lines (empty list = no lore)
 * @param glowing       whether to add an enchant glint
 * @param pdc           persistent-data-container string entries
 * @param pdcLong       optional long value for the persistent data container
 */
public record MenuItem(
        int slot,
        Material material,
        String displayName,
        List<String> lore,
        boolean glowing,
        Map<String, String> pdc,
        Long pdcLong) {

    /**
     * Lore and pdc become unmodifiable copies, and null becomes empty, so callers may reuse or
     * change their own collections afterwards. Both copy calls throw NullPointerException on null
     * elements, keys or values.
     */
    public MenuItem {
        lore = lore == null ? List.of() : List.copyOf(lore);
        pdc = pdc == null ? Map.of() : Map.copyOf(pdc);
    }

    /** Convenience constructor without a long value. */
    public MenuItem(int slot, Material material, String displayName, List<String> lore,
                    boolean glowing, Map<String, String> pdc) {
        // pdcLong stays null, so the renderer writes no long value.
        this(slot, material, displayName, lore, glowing, pdc, null);
    }

    /** Convenience factory for an item without lore or glint. */
    public static MenuItem plain(int slot, Material material, String displayName,
                                  Map<String, String> pdc) {
        // Lore is empty and there is no glint. Passing null for pdc gives an empty map through the
        // compact constructor.
        return new MenuItem(slot, material, displayName, List.of(), false, pdc, null);
    }
}
