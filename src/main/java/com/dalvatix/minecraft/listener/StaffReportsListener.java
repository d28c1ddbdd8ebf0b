/*
 * Runs the click, drag, chat and quit handling behind the staff report inbox GUI, an inventory
 * menu whose items carry either a report id or a text action under one persistent-data key. Clicks
 * on the main thread pick an action, record per-player state in concurrent maps, and start async
 * work for anything that calls the reports API or a local repository. Each async task hands its
 * result back through runOnMainIfOnline, which opens the list or detail menu. When the API fails,
 * the list and detail views fall back to the local outbox. Note entry is a two-step flow: a menu
 * click arms pendingNoteReportId, and the next chat line from that player becomes the note.
 */
package com.dalvatix.minecraft.listener;

import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.gui.ReportDetailMenuBuilder;
import com.dalvatix.minecraft.gui.ReportsMenuBuilder;
import com.dalvatix.minecraft.gui.StaffMenuHolder;
import com.dalvatix.minecraft.model.FilterState;
import com.dalvatix.minecraft.model.LocalArchive;
import com.dalvatix.minecraft.model.LocalNote;
import com.dalvatix.minecraft.model.ReportDetail;
import com.dalvatix.minecraft.model.ReportSummary;
import com.dalvatix.minecraft.model.ReportsResponse;
import com.dalvatix.minecraft.model.TrustScore;
import com.dalvatix.minecraft.util.InventoryUtil;
import com.dalvatix.minecraft.util.MessageUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles inventory clicks, note entry in chat and session cleanup for the DalvaTix staff GUI.
 *
 * Dispatches clicks based on the PersistentDataContainer key stored on each item:
 *   rt_staff_action:String  --> actions like "back", "close", "page:N", "filter:X"
 *   rt_staff_action:Long    --> report ID; clicking a report head opens detail view
 *
 * API calls are dispatched to Bukkit.getScheduler().runTaskAsynchronously() and
 * that player's inventory is re-opened back on the main thread.
 *
 * <p>Thread safety: all per-player Map state uses ConcurrentHashMap so that writes
 * from the main thread are visible to reads triggered in async tasks.</p>
 */
public final class StaffReportsListener implements Listener {

    /**
     * Put in front of every chat reply through MessageUtil.prefixed; the one-time welcome banner
     * uses its own tag and does not use it.
     */
    private static final String PREFIX = "&c[ReportToxicity]&r";
    /**
     * Serves both as the page size asked of the backend and as the GUI page size, so one backend
     * page never holds more reports than one GUI page.
     */
    private static final int PER_PAGE = 45;   // 5 rows of report items

    private final DalvaTixPlugin plugin;
    /**
     * Clicks only do something when the clicked item has data stored under this key; the type of
     * that value, Long or String, decides what the click means.
     */
    private final NamespacedKey actionKey;
    private final Logger logger;

    // Per-player session state. ConcurrentHashMap because some of it is read and
    // written from async tasks and the async chat thread.
    private final Map<UUID, Integer> playerPages = new ConcurrentHashMap<>();
    /**
     * A missing entry means no status filter and the non-archived view, as openReportsList reads
     * it.
     */
    private final Map<UUID, FilterState> playerFilters = new ConcurrentHashMap<>();
    /**
     * While a player has an entry here, onAsyncChat cancels every chat line they send and treats
     * it as note input for the stored report id.
     */
    private final Map<UUID, Long> pendingNoteReportId = new ConcurrentHashMap<>();
    /**
     * Set as soon as a report head is clicked, before the detail fetch; the web link, add-note and
     * archive actions read the id from here.
     */
    private final Map<UUID, Long> lastViewedReportId = new ConcurrentHashMap<>();
    /**
     * Updated only once a detail has loaded from the API or the outbox; the evidence, kick and ban
     * actions read from it.
     */
    private final Map<UUID, ReportDetail> lastViewedReport = new ConcurrentHashMap<>();

    // One-time onboarding tracking. Players who have already opened the inbox once
    // this session do not see the welcome banner again.
    private final Set<UUID> onboardedPlayers = ConcurrentHashMap.newKeySet();

    public StaffReportsListener(DalvaTixPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "rt_staff_action");
        this.logger = plugin.getLogger();
    }

    /**
     * Schedules the given runnable to execute on the main server thread, but only
     * if the player is still online. Avoids wasted work and silent exceptions when
     * a player logs out between an async fetch and the main-thread re-open.
     */
    private void runOnMainIfOnline(Player player, Runnable action) {
        // runTask runs the lambda on the main thread on a later tick, so isOnline is checked when
        // the task runs, not when it was scheduled.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            action.run();
        });
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players can use the menu; a pattern match binds the player for the code below.
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        // Inventories without a StaffMenuHolder are left alone, so clicks in other GUIs and normal
        // inventories behave as usual.
        if (!(topInventory.getHolder() instanceof StaffMenuHolder)) {
            return;
        }

        // Prevent taking items out of the staff GUI
        event.setCancelled(true);

        // getCurrentItem is null for an empty slot, and an item with no meta has no persistent
        // data to read.
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || !clicked.hasItemMeta()) {
            return;
        }

        ItemMeta meta = clicked.getItemMeta();
        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        // A Long under the key marks a report head; it is tested first and returns at once, so the
        // String branch only runs for other items.
        if (pdc.has(actionKey, PersistentDataType.LONG)) {
            long reportId = pdc.get(actionKey, PersistentDataType.LONG);
            openReportDetail(player, reportId);
            return;
        }

        // Text actions follow a prefix scheme such as "page:2" or "mod:kick" and are routed by
        // handleAction.
        if (pdc.has(actionKey, PersistentDataType.STRING)) {
            String action = pdc.get(actionKey, PersistentDataType.STRING);
            handleAction(player, action);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Same holder check as for clicks; a drag is cancelled only when
        // InventoryUtil.dragTouchesTop reports that it reaches the top inventory's slots.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder() instanceof StaffMenuHolder)) {
            return;
        }
        // The top inventory's size is what that check compares the raw slot numbers against.
        int topSize = topInventory.getSize();
        if (InventoryUtil.dragTouchesTop(event.getRawSlots(), topSize)) {
            event.setCancelled(true);
        }
    }

    private void handleAction(Player player, String action) {
        // Permission is checked again on every action click, so a staff member who loses
        // dalvatix.staff with the menu open is shut out at their next click.
        if (!player.hasPermission("dalvatix.staff")) {
            player.closeInventory();
            player.sendMessage(MessageUtil.prefixed(PREFIX,
                    plugin.getPluginConfig().getMessages().getStaffPermissionRevoked()));
            return;
        }

        if (action.startsWith("page:")) {
            // The text after the prefix is parsed as the page number: "page:3" opens page 3.
            int page = Integer.parseInt(action.substring("page:".length()));
            openReportsList(player, page);
        } else if ("back".equals(action)) {
            // Goes back to the last list page recorded by openReportsList, or page 1 if none is
            // stored.
            int page = playerPages.getOrDefault(player.getUniqueId(), 1);
            openReportsList(player, page);
        } else if ("close".equals(action)) {
            // Clearing the page and filter makes the next open start on page 1 with no filter; the
            // last viewed report and any pending note are kept.
            player.closeInventory();
            playerPages.remove(player.getUniqueId());
            playerFilters.remove(player.getUniqueId());
        } else if (action.startsWith("filter:")) {
            handleFilter(player, action.substring("filter:".length()));
        } else if (action.startsWith("mod:")) {
            handleModAction(player, action.substring("mod:".length()));
        } else if (action.startsWith("bundle:")) {
            handleBundleClick(player, action.substring("bundle:".length()));
        }
    }

    private void handleFilter(Player player, String filter) {
        // "filter:archived" switches to the archived view with no status filter, "filter:all"
        // clears the status filter, and any other suffix is passed on as the status filter for the
        // non-archived view.
        if ("archived".equals(filter)) {
            playerFilters.put(player.getUniqueId(), new FilterState(null, 1, true));
        } else {
            String statusFilter = "all".equals(filter) ? null : filter;
            playerFilters.put(player.getUniqueId(), new FilterState(statusFilter, 1, false));
        }
        // The page is reset to 1 because the old page number may be past the end of the newly
        // filtered list.
        playerPages.put(player.getUniqueId(), 1);
        openReportsList(player, 1);
    }

    private void handleModAction(Player player, String action) {
        // Matches the text after "mod:"; unknown actions do nothing.
        switch (action) {
            case "weblink" -> handleWebLink(player);
            case "evidence" -> handleEvidenceLinks(player);
            case "kick" -> handleKickOrBan(player, true);
            case "ban" -> handleKickOrBan(player, false);
            case "addnote" -> handleAddNotePrompt(player);
            case "archive" -> handleArchiveToggle(player);
            default -> { /* unknown action, ignore */ }
        }
    }

    private void handleWebLink(Player player) {
        // Uses the id recorded at click time, so the link works even when the detail fetch for
        // that report failed.
        Long reportId = lastViewedReportId.get(player.getUniqueId());
        if (reportId == null) {
            player.sendMessage(MessageUtil.prefixed(PREFIX,
                    "&cCould not determine report ID. Re-open the report first."));
            return;
        }
        String baseUrl = plugin.getPluginConfig().getBaseUrl();
        // For report 42 this builds the base URL followed by "/report/?report_id=42"; the link
        // shows that URL and opens it on click.
        String url = baseUrl + "/report/?report_id=" + reportId;
        player.closeInventory();
        TextComponent message = new TextComponent(MessageUtil.prefixed(PREFIX,
                "&aClick to view report #" + reportId + " on web: "));
        TextComponent link = new TextComponent(MessageUtil.colorize("&b&n" + url));
        link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
        player.spigot().sendMessage(message, link);
    }

    private void handleEvidenceLinks(Player player) {
        ReportDetail report = lastViewedReport.get(player.getUniqueId());
        // Null means no detail has loaded for this player yet, which gets the same reply as a
        // report with no evidence.
        if (report == null || report.evidence() == null || report.evidence().isEmpty()) {
            player.sendMessage(MessageUtil.prefixed(PREFIX, "&7No evidence attached to this report."));
            return;
        }
        player.closeInventory();
        player.sendMessage(MessageUtil.prefixed(PREFIX,
                "&aEvidence for report #" + report.id() + " &8(click a link to open in browser):"));
        // Each evidence URL is sent as its own clickable chat line.
        for (String url : report.evidence()) {
            TextComponent link = new TextComponent(MessageUtil.colorize("&8- &b&n" + url));
            link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            player.spigot().sendMessage(link);
        }
    }

    private void handleKickOrBan(Player player, boolean isKick) {
        ReportDetail report = lastViewedReport.get(player.getUniqueId());
        if (report == null) {
            player.sendMessage(MessageUtil.prefixed(PREFIX, "&cNo report context."));
            return;
        }
        String template = isKick
                ? plugin.getPluginConfig().getKickCommand()
                : plugin.getPluginConfig().getBanCommand();
        // A missing or blank command in config stops the action with a message naming the config
        // key to set.
        if (template == null || template.isBlank()) {
            player.sendMessage(MessageUtil.prefixed(PREFIX, "&c" + (isKick ? "Kick" : "Ban")
                    + " command is not configured. Set moderation."
                    + (isKick ? "kick_command" : "ban_command") + " in config.yml."));
            return;
        }
        String target = report.offenderUsername();
        // The name must stay one command argument: "Spammer Alt" would make "kick Spammer Alt ..."
        // kick Spammer instead.
        if (target == null || !target.matches("\\S+")) {
            player.sendMessage(MessageUtil.prefixed(PREFIX, "&c" + (isKick ? "Kick" : "Ban")
                    + " not run: the offender name is not a single player name."));
            return;
        }
        // Template example: "kick {player} {reason}" with offender Steve on report 7 becomes "kick
        // Steve Report #7"; {report_id} would become "7".
        String reason = "Report #" + report.id();
        String command = template
                .replace("{player}", target)
                .replace("{reason}", reason)
                .replace("{report_id}", String.valueOf(report.id()));
        player.closeInventory();
        // The command is run as the console sender, not as the staff member.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        player.sendMessage(MessageUtil.prefixed(PREFIX,
                "&a" + (isKick ? "Kicked " : "Banned ") + "&f" + target
                        + " &a(report #" + report.id() + ")"));
    }

    private void handleAddNotePrompt(Player player) {
        Long reportId = lastViewedReportId.get(player.getUniqueId());
        if (reportId == null) {
            player.sendMessage(MessageUtil.prefixed(PREFIX,
                    "&cCould not determine report ID. Re-open the report first."));
            return;
        }
        // The pending entry is stored before the inventory closes, so the next chat line from this
        // player becomes the note.
        pendingNoteReportId.put(player.getUniqueId(), reportId);
        player.closeInventory();
        player.sendMessage(MessageUtil.prefixed(PREFIX,
                "&eType your note for report #" + reportId + " in chat."));
        player.sendMessage(MessageUtil.prefixed(PREFIX, "&7(Type 'cancel' to abort)"));
    }

    private void handleArchiveToggle(Player player) {
        Long reportId = lastViewedReportId.get(player.getUniqueId());
        if (reportId == null) {
            player.sendMessage(MessageUtil.prefixed(PREFIX,
                    "&cCould not determine report ID. Re-open the report first."));
            return;
        }
        // Uuid and name are read on the main thread and captured, so the async task does not read
        // them from the player.
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Toggles from the stored state: an archived report is unarchived, any other
                // report is archived with this staff member as the one who archived it.
                boolean wasArchived = plugin.getLocalArchiveRepository().isArchived(reportId);
                if (wasArchived) {
                    plugin.getLocalArchiveRepository().unarchive(reportId);
                } else {
                    plugin.getLocalArchiveRepository().archive(reportId, uuid, name);
                }
                String verb = wasArchived ? "unarchived" : "archived";
                runOnMainIfOnline(player, () -> {
                    player.sendMessage(MessageUtil.prefixed(PREFIX,
                            "&aReport #" + reportId + " " + verb + "."));
                    // Reopening the detail loads the archive state again, so the menu shows the
                    // change just made.
                    openReportDetail(player, reportId);
                });
            } catch (SQLException e) {
                logger.warning("Failed to toggle archive for report #" + reportId
                        + ": " + e.getMessage());
                runOnMainIfOnline(player, () -> player.sendMessage(MessageUtil.prefixed(PREFIX,
                        "&cFailed to update archive state.")));
            }
        });
    }

    private void handleBundleClick(Player player, String target) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Fetch one large page and keep only the reports for this target
                ReportsResponse response = plugin.getReportsApiClient().fetchReports(1, 100);
                List<ReportSummary> filtered = response.reports().stream()
                        .filter(r -> target.equals(r.offenderUsername()))
                        .toList();
                // The filtered list is shown as page 1 of 1 whatever its length.
                ReportsResponse filteredResponse = new ReportsResponse(filtered, 1, 1);
                runOnMainIfOnline(player, () -> {
                    ReportsMenuBuilder builder = new ReportsMenuBuilder(plugin);
                    // Uses the single-argument build, which takes no filter or offline flags.
                    player.openInventory(builder.build(filteredResponse));
                });
            } catch (Exception e) {
                logger.warning("Failed to fetch reports for bundle target "
                        + target + ": " + e.getMessage());
                runOnMainIfOnline(player, () -> player.sendMessage(MessageUtil.prefixed(PREFIX,
                        "&cFailed to load reports for " + target + ".")));
            }
        });
    }

    /**
     * LOWEST priority runs this listener before listeners at higher priorities, so a note line is
     * cancelled before they handle the event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        Long reportId = pendingNoteReportId.get(player.getUniqueId());
        if (reportId == null) {
            return;
        }
        // Swallow all chat from this player while a note is pending
        event.setCancelled(true);
        // Trimmed and compared ignoring case, so " Cancel " also aborts.
        String input = event.getMessage().trim();
        if ("cancel".equalsIgnoreCase(input)) {
            pendingNoteReportId.remove(player.getUniqueId());
            player.sendMessage(MessageUtil.prefixed(PREFIX, "&eNote entry cancelled."));
            return;
        }
        // Whitespace-only input trims to empty and is refused while note mode stays on.
        if (input.isEmpty()) {
            player.sendMessage(MessageUtil.prefixed(PREFIX,
                    "&cNote cannot be empty. Type text or 'cancel'."));
            return;
        }
        // Name and uuid are captured here, on the chat thread, for the async save.
        String authorName = player.getName();
        UUID authorUuid = player.getUniqueId();
        // Save the note in a separate async task instead of on the chat thread
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.getLocalNotesRepository().addNote(reportId, authorUuid, authorName, input);
                // The pending entry is removed only after a successful save, so after a failed
                // save the player stays in note mode and their next line is tried again.
                pendingNoteReportId.remove(player.getUniqueId());
                runOnMainIfOnline(player, () -> player.sendMessage(MessageUtil.prefixed(PREFIX,
                        "&aNote added to report #" + reportId + ".")));
            } catch (SQLException e) {
                logger.warning("Failed to save note for report #" + reportId + ": " + e.getMessage());
                runOnMainIfOnline(player, () -> player.sendMessage(MessageUtil.prefixed(PREFIX,
                        "&cFailed to save note. Type again to retry, or 'cancel'.")));
            }
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Drops all per-player session state on quit; onboardedPlayers is kept, so the welcome
        // banner is not shown again after rejoining.
        UUID uuid = event.getPlayer().getUniqueId();
        playerPages.remove(uuid);
        playerFilters.remove(uuid);
        pendingNoteReportId.remove(uuid);
        lastViewedReportId.remove(uuid);
        lastViewedReport.remove(uuid);
    }

    /**
     * Fetches the report list asynchronously, filters locally, and re-opens the GUI on the main thread.
     *
     * <p>Backend pages of PER_PAGE reports are fetched until the user's page is filled, dropping
     * reports whose local archive state does not match the current view, and that slice is shown.
     * A safety cap (at least 20 backend fetches, or page + 10) prevents runaway API calls.</p>
     *
     * <p>If the backend fails, falls back to the local outbox.</p>
     */
    public void openReportsList(Player player, int page) {
        // First-time onboarding message — teaches the GUI conventions once per session
        if (onboardedPlayers.add(player.getUniqueId())) {
            // Set.add returns true only the first time a UUID is added, so this banner appears
            // once per player for the life of this listener.
            player.sendMessage(MessageUtil.colorize(""));
            player.sendMessage(MessageUtil.colorize(
                    "&c&l[DalvaTix] &fWelcome to the staff inbox!"));
            player.sendMessage(MessageUtil.colorize(
                    "  &7Items are color-coded by priority. Glowing = claimed."));
            player.sendMessage(MessageUtil.colorize(
                    "  &7Click any report for full details and actions."));
            player.sendMessage(MessageUtil.colorize(
                    "  &7Type &f/rt help staff &7for a full moderation guide."));
            player.sendMessage(MessageUtil.colorize(""));
        }
        // The requested page is stored as given, before any clamping, and the back action returns
        // to this value.
        playerPages.put(player.getUniqueId(), page);
        // The filter is read on the calling thread and copied into final locals for the async
        // task.
        FilterState filter = playerFilters.get(player.getUniqueId());
        final String statusFilter = filter != null ? filter.statusFilter() : null;
        final boolean archivedView = filter != null && filter.archivedView();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Set<Long> archivedIds;
                try {
                    // If archive ids cannot be read, the empty set makes every report count as
                    // non-archived.
                    archivedIds = plugin.getLocalArchiveRepository().listArchivedIds();
                } catch (SQLException e) {
                    logger.warning("Failed to load archived report IDs: " + e.getMessage());
                    archivedIds = Set.of();
                }

                // The archived view sends no status filter to the backend and sorts by local
                // archive state alone.
                String backendFilter = archivedView ? null : statusFilter;

                List<ReportSummary> visible = new ArrayList<>();
                int backendTotalPages = 1;
                // Page 2 needs 2 * 45 + 1 = 91 visible reports; the extra one shows whether a next
                // page exists.
                int needed = page * PER_PAGE + 1; // +1 to know if there's a next page
                // Page 2 gives max(20, 12) = 20 fetches at most; page 15 gives max(20, 25) = 25.
                final int safetyCap = Math.max(20, page + 10);

                // Stops after the last backend page, once enough visible reports are gathered, or
                // at the cap, whichever comes first.
                for (int backendPage = 1;
                     backendPage <= backendTotalPages && visible.size() < needed && backendPage <= safetyCap;
                     backendPage++) {
                    ReportsResponse pageResp = plugin.getReportsApiClient()
                            .fetchReports(backendPage, PER_PAGE, backendFilter);
                    // backendTotalPages starts at 1 and only grows, so the loop reaches the last
                    // page the backend has reported.
                    backendTotalPages = Math.max(backendTotalPages, pageResp.totalPages());
                    final Set<Long> ids = archivedIds;
                    for (ReportSummary r : pageResp.reports()) {
                        boolean isArchived = ids.contains(r.id());
                        // A report is kept only when its local archive state matches the view
                        // being shown.
                        if (archivedView == isArchived) {
                            visible.add(r);
                        }
                    }
                }

                int total = visible.size();
                // With 100 visible reports, ceil(100 / 45) = 3 pages; a request for page 5 is
                // clamped to page 3, and from = 90, to = 100 gives ten reports.
                int localTotalPages = Math.max(1, (int) Math.ceil(total / (double) PER_PAGE));
                int currentPage = Math.min(Math.max(1, page), localTotalPages);
                int from = Math.min((currentPage - 1) * PER_PAGE, total);
                int to = Math.min(from + PER_PAGE, total);
                // subList is a view over visible, and from and to are both capped at total, so an
                // empty list yields an empty slice.
                List<ReportSummary> slice = visible.subList(from, to);
                ReportsResponse filteredResponse = new ReportsResponse(slice, localTotalPages, currentPage);

                runOnMainIfOnline(player, () -> {
                    ReportsMenuBuilder builder = new ReportsMenuBuilder(plugin);
                    player.openInventory(builder.build(filteredResponse, statusFilter, archivedView, false));
                });
            } catch (Exception e) {
                logger.warning("Failed to fetch reports: " + e.getMessage() + " — falling back to local outbox");
                openReportsListOffline(player, page, statusFilter, archivedView, e.getMessage());
            }
        });
    }

    /**
     * Local-only fallback for {@link #openReportsList}. Builds the slice from the
     * local outbox table. Status filter still applies (against local status); archived view
     * also applies. Caps individual page size at {@link #PER_PAGE}.
     *
     * @param apiError the message from the API failure, shown as a chat warning if the
     *                 local outbox is unavailable or cannot be read.
     */
    private void openReportsListOffline(Player player, int page, String statusFilter,
                                         boolean archivedView, String apiError) {
        // Without an outbox repository there is nothing to fall back on, so the player gets only
        // the failure message.
        if (plugin.getOutboxRepository() == null) {
            failOffline(player, apiError);
            return;
        }
        try {
            Set<Long> archivedIds;
            try {
                // As in the online path, an archive read failure becomes an empty set instead of
                // ending the fallback.
                archivedIds = plugin.getLocalArchiveRepository().listArchivedIds();
            } catch (SQLException e) {
                logger.warning("Failed to load archived IDs during offline fallback: " + e.getMessage());
                archivedIds = Set.of();
            }

            // Pull a generous page from the outbox so the archived/non-archived split has
            // something to filter against. We then sub-page that filtered list.
            int cap = 10 * PER_PAGE; // 450
            // Reads at most 450 outbox summaries from offset 0; the archived view sends no status
            // filter, matching the online path.
            List<ReportSummary> raw = plugin.getOutboxRepository()
                    .listLocalSummaries(archivedView ? null : statusFilter, cap, 0);
            final Set<Long> ids = archivedIds;
            // Keeps only summaries whose archive state matches the requested view.
            List<ReportSummary> visible = raw.stream()
                    .filter(r -> archivedView == ids.contains(r.id()))
                    .toList();

            // Paging math is the same as in openReportsList, so a page past the end is clamped to
            // the last page.
            int total = visible.size();
            int totalPages = Math.max(1, (int) Math.ceil(total / (double) PER_PAGE));
            int currentPage = Math.min(Math.max(1, page), totalPages);
            int from = Math.min((currentPage - 1) * PER_PAGE, total);
            int to = Math.min(from + PER_PAGE, total);
            List<ReportSummary> pageSlice = visible.subList(from, to);
            ReportsResponse response = new ReportsResponse(pageSlice, totalPages, currentPage);

            runOnMainIfOnline(player, () -> {
                ReportsMenuBuilder builder = new ReportsMenuBuilder(plugin);
                // The final true flag marks this menu as built from local data.
                player.openInventory(builder.build(response, statusFilter, archivedView, true));
            });
        } catch (SQLException sqle) {
            logger.warning("Offline fallback failed: " + sqle.getMessage());
            // A failed outbox query ends the same way as a missing repository.
            failOffline(player, apiError);
        }
    }

    /**
     * Emits a terminal warning to the player when both the API and the local outbox are
     * unusable.
     */
    private void failOffline(Player player, String apiError) {
        // A non-blank API error is shown with " (no local reports cached)" added; a null or blank
        // one is replaced by a fixed text.
        String msg = apiError != null && !apiError.isBlank()
                ? apiError + " (no local reports cached)"
                : "Backend unreachable and no local reports cached.";
        runOnMainIfOnline(player, () ->
                player.sendMessage(MessageUtil.prefixed(PREFIX, "&c" + msg)));
    }

    /**
     * Fetches full report detail asynchronously and re-opens the detail view on the main thread.
     */
    private void openReportDetail(Player player, long reportId) {
        // Recorded on the main thread before the fetch, so the id is set even when no detail is
        // found.
        lastViewedReportId.put(player.getUniqueId(), reportId);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean offline = false;
            ReportDetail detail;
            try {
                // An API failure of any kind turns to the local outbox copy for this report.
                detail = plugin.getReportsApiClient().fetchReport(reportId);
            } catch (Exception e) {
                logger.warning("Failed to fetch report #" + reportId + ": " + e.getMessage()
                        + " — falling back to local outbox");
                // The offline flag is true only when a local copy was found; with no copy the
                // player is told and no menu opens.
                detail = loadLocalDetail(reportId);
                offline = detail != null;
                if (detail == null) {
                    runOnMainIfOnline(player, () -> player.sendMessage(MessageUtil.prefixed(PREFIX,
                            "&cFailed to load report details (and no local copy available).")));
                    return;
                }
            }
            // Stored only after a detail was found, from the API or locally.
            lastViewedReport.put(player.getUniqueId(), detail);

            TrustScore trustScore = null;
            // The trust score is fetched only for details that came from the API and whose
            // reporter id is above 0; failures leave it null.
            if (!offline && detail.reporterId() > 0) {
                try {
                    trustScore = plugin.getTrustScoreApiClient().fetchTrustScore(detail.reporterId());
                } catch (Exception e) {
                    logger.fine("Failed to fetch trust score for reporter #"
                            + detail.reporterId() + ": " + e.getMessage());
                    // Non-fatal: proceed without trust score
                }
            }
            // Load local plugin-only data (notes + archive state) off the main thread.
            // Failures here are non-fatal: degrade to empty values.
            List<LocalNote> notes;
            try {
                // A failure to read notes shows the detail with an empty note list.
                notes = plugin.getLocalNotesRepository().listNotes(reportId);
            } catch (SQLException e) {
                logger.warning("Failed to load local notes for report #" + reportId + ": " + e.getMessage());
                notes = List.of();
            }
            // Null means the report has no archive record or the archive read failed.
            LocalArchive archiveInfo = null;
            try {
                Optional<LocalArchive> maybe = plugin.getLocalArchiveRepository().getArchiveInfo(reportId);
                archiveInfo = maybe.orElse(null);
            } catch (SQLException e) {
                logger.warning("Failed to load archive state for report #" + reportId + ": " + e.getMessage());
            }

            // Copies into final locals, since the main-thread lambda can only capture effectively
            // final variables.
            final ReportDetail finalDetail = detail;
            final TrustScore finalTrustScore = trustScore;
            List<LocalNote> finalNotes = notes;
            LocalArchive finalArchiveInfo = archiveInfo;
            boolean finalOffline = offline;
            runOnMainIfOnline(player, () -> {
                ReportDetailMenuBuilder builder = new ReportDetailMenuBuilder(plugin);
                player.openInventory(builder.build(finalDetail, finalTrustScore,
                        finalNotes, finalArchiveInfo, finalOffline));
            });
        });
    }

    private ReportDetail loadLocalDetail(long reportId) {
        // Null is returned with no outbox repository, when no local copy exists, or when the
        // lookup throws; openReportDetail treats every case the same.
        if (plugin.getOutboxRepository() == null) {
            return null;
        }
        try {
            return plugin.getOutboxRepository().findLocalDetail(reportId).orElse(null);
        } catch (SQLException e) {
            logger.warning("Local detail lookup failed for #" + reportId + ": " + e.getMessage());
            return null;
        }
    }

    /** Returns true if the given player is in the middle of typing a note. */
    public boolean hasPendingNote(UUID playerId) {
        // True from when the add-note action arms note mode until the note is saved, the player
        // types cancel, or the player quits.
        return pendingNoteReportId.containsKey(playerId);
    }
}
