/*
 * A final class over a plain array, where Bukkit's Inventory is an interface the server
 * implements; describe() has no Bukkit counterpart.
 */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

/**
 * Stand-in: a chest menu of a fixed size, with a holder and a title.
 */
public final class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] contents;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.contents = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return contents.length;
    }

    public String getTitle() {
        return title;
    }

    public void setItem(int slot, ItemStack item) {
        contents[slot] = item;
    }

    public ItemStack getItem(int slot) {
        return contents[slot];
    }

    /** The title, then each filled slot with its material, name, glint and lore, as the host prints it. */
    public String describe() {
        List<String> lines = new ArrayList<>();
        lines.add("menu \"" + ChatColor.stripColor(title) + "\" (" + contents.length + " slots)");
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null) {
                continue;
            }
            StringBuilder line = new StringBuilder("  [" + slot + "] " + item.getType());
            if (item.hasItemMeta()) {
                var meta = item.getItemMeta();
                line.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append("\"");
                if (meta.hasEnchants()) {
                    line.append(" (glint)");
                }
                for (String lore : meta.getLore()) {
                    line.append("\n        | ").append(ChatColor.stripColor(lore));
                }
            }
            lines.add(line.toString());
        }
        return String.join("\n", lines);
    }
}
