/*
 * Runs the report flow once a session exists, switching on the session's step. CATEGORY and
 * CONFIRM are menu steps handled by click events. REASON and EVIDENCE are chat steps handled on
 * the async chat thread. SUBMITTING takes no further input. Closing a menu during a menu step ends
 * the session, unless the listener closed it itself after setting expectingClose. Leaving the
 * server ends the session at any step. Opening the confirm menu from chat is scheduled back onto
 * the main thread.
 */
package com.dalvatix.minecraft.listener;

import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.config.PluginConfig;
import com.dalvatix.minecraft.gui.CategoryMenuLayout;
import com.dalvatix.minecraft.gui.ConfirmMenuBuilder;
import com.dalvatix.minecraft.gui.ConfirmMenuLayout;
import com.dalvatix.minecraft.gui.ReportMenuHolder;
import com.dalvatix.minecraft.gui.ReportSession;
import com.dalvatix.minecraft.gui.ReportSessionManager;
import com.dalvatix.minecraft.gui.ReportStep;
import com.dalvatix.minecraft.util.EvidenceValidator;
import com.dalvatix.minecraft.util.InventoryUtil;
import com.dalvatix.minecraft.util.MessageUtil;

import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class GuiListener implements Listener {

    /**
     * Compared with the trimmed message, so 19 characters are rejected and 20 are accepted.
     */
    private static final int MIN_REASON_LENGTH = 20;
    private static final Pattern HTTPS_URL_PATTERN = Pattern.compile("^https://\\S+$", Pattern.CASE_INSENSITIVE);

    private final DalvaTixPlugin plugin;
    private final NamespacedKey actionKey;

    public GuiListener(DalvaTixPlugin plugin) {
        this.plugin = plugin;
        // Same key the menu builders use when they stamp action strings on items.
        this.actionKey = new NamespacedKey(plugin, "rt_action");
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory topInventory = event.getView().getTopInventory();
        // Only inventories tagged with ReportMenuHolder are handled. Any other open inventory
        // passes through untouched.
        if (!(topInventory.getHolder() instanceof ReportMenuHolder)) return;

        ReportSession session = plugin.getReportSessionManager().get(player.getUniqueId());
        if (session == null) return;

        ReportStep step = session.getCurrentStep();
        // Clicks during the chat or submitting steps are left uncancelled and do nothing here.
        if (step != ReportStep.CATEGORY && step != ReportStep.CONFIRM) return;

        // The click is cancelled before the item checks, so even empty slots or items without an
        // action cannot be moved.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) return;

        ItemMeta meta = clicked.getItemMeta();
        String action = meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
        if (action == null) return;

        // One check covers both menus, because both cancel constants hold the same string.
        if (action.equals(CategoryMenuLayout.ACTION_CANCEL)) {
            cancelSession(player, session);
            return;
        }

        // An action only counts in its own step. For example, "category:spam" in the CATEGORY step
        // passes the slug "spam".
        if (step == ReportStep.CATEGORY && action.startsWith(CategoryMenuLayout.ACTION_CATEGORY_PREFIX)) {
            handleCategorySelect(player, session, action.substring(CategoryMenuLayout.ACTION_CATEGORY_PREFIX.length()));
        } else if (step == ReportStep.CONFIRM && action.equals(ConfirmMenuLayout.ACTION_SUBMIT)) {
            handleSubmit(player, session);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder() instanceof ReportMenuHolder)) return;

        ReportSession session = plugin.getReportSessionManager().get(player.getUniqueId());
        // A missing session gives a null step, which leaves the drag alone.
        if (!shouldCancelDragForStep(session == null ? null : session.getCurrentStep())) return;

        // The drag is cancelled only when InventoryUtil.dragTouchesTop reports that its raw slots
        // reach the menu, so drags inside the player's own inventory still work.
        if (InventoryUtil.dragTouchesTop(event.getRawSlots(), topInventory.getSize())) {
            event.setCancelled(true);
        }
    }

    static boolean shouldCancelDragForStep(ReportStep step) {
        return step == ReportStep.CATEGORY || step == ReportStep.CONFIRM;
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;

        ReportSessionManager sessionManager = plugin.getReportSessionManager();
        ReportSession session = sessionManager.get(player.getUniqueId());
        if (session == null) return;

        // The flag is consumed once, so the next unexpected close is treated as a cancel again.
        if (session.isExpectingClose()) {
            session.setExpectingClose(false);
            return;
        }

        ReportStep step = session.getCurrentStep();
        // Closing during the chat steps or SUBMITTING keeps the session, since no menu belongs to
        // those steps.
        if (step == ReportStep.CATEGORY || step == ReportStep.CONFIRM) {
            sessionManager.end(player.getUniqueId());
            PluginConfig config = plugin.getPluginConfig();
            player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getGuiCancelled()));
        }
    }

    /**
     * LOWEST runs before the other priorities, so the message is claimed and cancelled early.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        ReportSession session = plugin.getReportSessionManager().get(player.getUniqueId());
        if (session == null) return;

        ReportStep step = session.getCurrentStep();
        if (step != ReportStep.REASON && step != ReportStep.EVIDENCE) return;

        // Cancelling stops the reason or URL from appearing in public chat.
        event.setCancelled(true);

        String input = event.getMessage().trim();
        // "cancel" is matched case-insensitively after trimming, in either chat step.
        if ("cancel".equalsIgnoreCase(input)) {
            cancelSessionFromAsync(player);
            return;
        }

        if (step == ReportStep.REASON) {
            handleReasonInput(player, session, input);
        } else {
            handleEvidenceInput(player, session, input);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the session here stops it from staying in the manager until the timeout.
        plugin.getReportSessionManager().end(event.getPlayer().getUniqueId());
    }

    private void handleCategorySelect(Player player, ReportSession session, String slug) {
        PluginConfig config = plugin.getPluginConfig();

        session.setCategory(slug);
        session.setCurrentStep(ReportStep.REASON);
        // The flag is set before closeInventory, because closing fires onInventoryClose, which
        // would otherwise end the session.
        session.setExpectingClose(true);
        player.closeInventory();

        // The target replaces "%s" in the configured prompt.
        String prompt = config.getMessages().getGuiReasonPrompt().replace("%s", session.getTarget());
        player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(), prompt));
        player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                config.getMessages().getGuiCancelHint()));
    }

    private void handleReasonInput(Player player, ReportSession session, String input) {
        PluginConfig config = plugin.getPluginConfig();
        if (input.length() < MIN_REASON_LENGTH) {
            player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getGuiReasonTooShort()));
            return;
        }
        // The step only advances on valid input, so a short reason leaves the player in REASON to
        // try again.
        session.setReason(input);
        session.setCurrentStep(ReportStep.EVIDENCE);
        player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                config.getMessages().getGuiEvidencePrompt()));
        player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                config.getMessages().getGuiCancelHint()));
    }

    private void handleEvidenceInput(Player player, ReportSession session, String input) {
        PluginConfig config = plugin.getPluginConfig();

        // "done" moves on even with no URLs attached.
        if ("done".equalsIgnoreCase(input)) {
            session.setCurrentStep(ReportStep.CONFIRM);
            openConfirmMenuFromAsync(player, session);
            return;
        }

        // Validation runs before the cap check, so an invalid URL gets its error message even when
        // the cap is full.
        String validationError = EvidenceValidator.getValidationError(input);
        if (validationError != null) {
            player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(), "&c" + validationError));
            return;
        }

        int maxUrls = config.getMaxEvidenceUrls();
        // At the cap the URL is dropped, and the added-message template is reused with "%d/%d"
        // replaced literally. For example, a maximum of 3 shows "3/3" followed by the hint to type
        // 'done'.
        if (session.getEvidenceCount() >= maxUrls) {
            player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getGuiEvidenceAdded().replace("%d/%d", maxUrls + "/" + maxUrls)
                            + " Type 'done' to continue."));
            return;
        }

        session.addEvidenceUrl(input);
        // For example, a second URL with a maximum of 5 shows "2/5".
        String msg = config.getMessages().getGuiEvidenceAdded()
                .replace("%d/%d", session.getEvidenceCount() + "/" + maxUrls);
        player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(), msg));
    }

    private void handleSubmit(Player player, ReportSession session) {
        // Moving to SUBMITTING first means a repeat click finds the wrong step and is ignored.
        if (session.getCurrentStep() != ReportStep.CONFIRM) return;

        PluginConfig config = plugin.getPluginConfig();
        session.setCurrentStep(ReportStep.SUBMITTING);
        // The flag is set before the close so that onInventoryClose does not report a
        // cancellation.
        session.setExpectingClose(true);
        player.closeInventory();
        player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                config.getMessages().getGuiSubmitting()));

        // The lambda reads from the captured session object, so it still has the data after the
        // session is removed from the manager below.
        Runnable submit = () -> plugin.getReportService().submitReport(
                player, session.getTarget(), session.getCategory(),
                session.getReason(), session.getEvidenceUrls());
        // Without a Bukkit server instance, the submission runs directly on the calling thread.
        if (Bukkit.getServer() != null) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, submit);
        } else {
            submit.run();
        }

        // The session is removed right away rather than after submission, so the player can start
        // a new report while this one is still sending.
        plugin.getReportSessionManager().end(player.getUniqueId());
    }

    private void cancelSession(Player player, ReportSession session) {
        PluginConfig config = plugin.getPluginConfig();
        // The flag must be set before closing, or the close handler would end the session again
        // and send a second cancel message.
        session.setExpectingClose(true);
        player.closeInventory();
        plugin.getReportSessionManager().end(player.getUniqueId());
        player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                config.getMessages().getGuiCancelled()));
    }

    /**
     * No menu is open during the chat steps, so there is nothing to close and no flag to set.
     */
    private void cancelSessionFromAsync(Player player) {
        PluginConfig config = plugin.getPluginConfig();
        plugin.getReportSessionManager().end(player.getUniqueId());
        player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                config.getMessages().getGuiCancelled()));
    }

    private void openConfirmMenuFromAsync(Player player, ReportSession session) {
        // Inventories must be opened on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            // The session may have ended or been replaced before this task ran.
            if (plugin.getReportSessionManager().get(player.getUniqueId()) != session) return;
            ConfirmMenuBuilder builder = new ConfirmMenuBuilder(
                    plugin, plugin.getPluginConfig().getMessages().getGuiConfirmTitle());
            Inventory inventory = builder.build(session);
            player.openInventory(inventory);
        });
    }
}
