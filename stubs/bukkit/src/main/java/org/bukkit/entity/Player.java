package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in: an online player. What reaches the player is printed by the server and kept in
 * {@link #getMessages()} as plain text.
 */
public class Player implements HumanEntity, OfflinePlayer {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final int playTicks;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Spigot spigot = new Spigot();
    private volatile Map<String, Boolean> effectivePermissions = Map.of();
    private volatile InventoryView openView;
    private volatile boolean online = true;

    public Player(Server server, String name, UUID uuid, boolean op, int playTicks) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.op = op;
        this.playTicks = playTicks;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void markOffline() {
        online = false;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /**
     * Ignores which statistic is asked for and always returns the ticks given at construction.
     */
    public int getStatistic(Statistic statistic) {
        return playTicks;
    }

    @Override
    public void sendMessage(String message) {
        // Colour codes are stripped before the line is recorded; Bukkit delivers them to the
        // client.
        String plain = ChatColor.stripColor(message);
        messages.add(plain);
        server.print("[" + name + "] " + plain);
    }

    /** Every line sent to this player so far, colour codes removed. */
    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    public Spigot spigot() {
        return spigot;
    }

    /** Opening a menu over another closes the other first, firing its close event. */
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        InventoryView view = new InventoryView(this, inventory);
        openView = view;
        server.print("[" + name + "] opened " + inventory.describe());
        return view;
    }

    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) {
            return;
        }
        openView = null;
        server.print("[" + name + "] closed the menu");
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    /** The menu open to this player, or null. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    public void kickPlayer(String reason) {
        server.quit(this, "kicked: " + ChatColor.stripColor(reason));
    }

    /**
     * The plug-in argument is ignored and nothing is recalculated here; Bukkit rejects a disabled
     * plug-in and recalculates permissions when an attachment is added.
     */
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        return attachment;
    }

    /** Folds the attachments' nodes, and the children of granted parents, into one table. */
    public void recalculatePermissions() {
        Map<String, Boolean> table = new HashMap<>();
        for (PermissionAttachment attachment : attachments) {
            for (Map.Entry<String, Boolean> entry : attachment.getPermissions().entrySet()) {
                table.put(entry.getKey(), entry.getValue());
                server.getPluginManager().putChildren(entry.getKey(), entry.getValue(), table);
            }
        }
        effectivePermissions = table;
    }

    /** Attachments first, then the node's default: true, op or false; unknown nodes are op-only. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = effectivePermissions.get(node.toLowerCase(Locale.ROOT));
        if (set != null) {
            return set;
        }
        return server.getPluginManager().defaultPermission(node, op);
    }

    /** Stand-in: the chat-component side of a player. */
    public final class Spigot {

        public void sendMessage(BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : components) {
                // Components are flattened into legacy text with only a link's address appended; a
                // Bukkit client receives the components and their click events.
                text.append(component.toLegacyText());
                ClickEvent click = component.getClickEvent();
                if (click != null && click.getAction() == ClickEvent.Action.OPEN_URL) {
                    text.append(" [link: ").append(click.getValue()).append("]");
                }
            }
            sendMessage(text.toString());
        }

        private void sendMessage(String legacy) {
            Player.this.sendMessage(legacy);
        }
    }
}
