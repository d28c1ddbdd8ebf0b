package com.dalvatix.minecraft.gui;

import com.dalvatix.minecraft.util.MessageUtil;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Renders a {@link MenuItem} list into a real Bukkit {@link Inventory}.
 *
 * <p>Builder classes produce a {@code List<MenuItem>} (pure data, no Bukkit)
 * and rely on this renderer to build the ItemStacks and Inventory. The PDC
 * values are written to a single {@code NamespacedKey} on each item, as a
 * string for the {@code action} entry and as a long for
 * {@link MenuItem#pdcLong()}.
 */
public final class MenuRenderer {

    private MenuRenderer() {
    }

    /**
     * Items are placed in list order, so a later item with the same slot replaces an earlier one.
     * Slots must lie inside 0..size-1.
     */
    public static Inventory render(InventoryHolder holder, int size, String title,
                                    List<MenuItem> items, NamespacedKey actionKey) {
        Inventory inventory = Bukkit.createInventory(holder, size, MessageUtil.colorize(title));
        // The inventory only exists after createInventory, so a holder that is an RtMenuHolder
        // gets it attached here, before any items are set.
        if (holder instanceof RtMenuHolder rt) {
            rt.attach(inventory);
        }
        for (MenuItem item : items) {
            inventory.setItem(item.slot(), toItemStack(item, actionKey));
        }
        return inventory;
    }

    /**
     * Compute the long PDC payload from a {@link MenuItem} carrier.
     */
    public static Optional<Long> computePdcLongValue(MenuItem item) {
        // Empty when the item carries no long value.
        return Optional.ofNullable(item.pdcLong());
    }

    private static ItemStack toItemStack(MenuItem item, NamespacedKey actionKey) {
        // A null material falls back to STONE, so a slot is never left without an item.
        ItemStack stack = new ItemStack(item.material() == null ? Material.STONE : item.material());
        ItemMeta meta = stack.getItemMeta();
        // Materials without meta, such as AIR, get no name, lore or data.
        if (meta == null) {
            return stack;
        }
        meta.setDisplayName(MessageUtil.colorize(item.displayName()));
        if (!item.lore().isEmpty()) {
            meta.setLore(item.lore().stream().map(MessageUtil::colorize).collect(Collectors.toList()));
        }
        if (item.glowing()) {
            // Level 1 is forced past restrictions and the enchant is then hidden, so only the
            // glint shows.
            meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Only the "action" entry of pdc is written. Other keys in the map never reach the item.
        String action = item.pdc().get("action");
        if (action != null) {
            pdc.set(actionKey, PersistentDataType.STRING, action);
        }
        if (item.pdcLong() != null) {
            pdc.set(actionKey, PersistentDataType.LONG, item.pdcLong());
        }
        stack.setItemMeta(meta);
        return stack;
    }
}
