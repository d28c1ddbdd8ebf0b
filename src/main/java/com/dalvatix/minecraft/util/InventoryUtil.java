/*
 * Returns true if any raw slot index in a drag is below topSize; an empty set gives false.
 */
package com.dalvatix.minecraft.util;

import java.util.Set;

public final class InventoryUtil {
    private InventoryUtil() {}

    public static boolean dragTouchesTop(Set<Integer> rawSlots, int topSize) {
        for (int slot : rawSlots) {
            if (slot < topSize) return true;
        }
        return false;
    }
}
