/*
 * Routes every /rt subcommand to a handler that checks the sender's permission, validates
 * arguments and replies through MessageUtil, mostly with the message prefix from the current
 * PluginConfig. Handlers that touch the network, the outbox store or the reload path do that work
 * on an async scheduler task and then hop back to the main thread with runTask before messaging
 * the sender or opening an inventory. The status, queue, reload, key and code paths check
 * Bukkit.getServer() and run their tasks inline on the calling thread when no server exists. The
 * history, stats and bundles paths always go through the scheduler. Tab completion offers the same
 * subcommands, narrowed by the same permission checks.
 */
package com.dalvatix.minecraft.command;

import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.config.PluginConfig;
import com.dalvatix.minecraft.gui.BundledReportsMenuBuilder;
import com.dalvatix.minecraft.model.BundleSummary;
import com.dalvatix.minecraft.model.OffenderProfile;
import com.dalvatix.minecraft.model.QueueEntry;
import com.dalvatix.minecraft.model.QueueSnapshot;
import com.dalvatix.minecraft.model.ReportsResponse;
import com.dalvatix.minecraft.model.StatsResponse;
import com.dalvatix.minecraft.model.StatusSnapshot;
import com.dalvatix.minecraft.service.AuditEvent;
import com.dalvatix.minecraft.service.AuditEventType;
import com.dalvatix.minecraft.service.HealthCheckService;
import com.dalvatix.minecraft.service.OutboxSyncWorker;
import com.dalvatix.minecraft.service.ReportService;
import com.dalvatix.minecraft.service.SyncStats;
import com.dalvatix.minecraft.storage.OutboxEntry;
import com.dalvatix.minecraft.storage.OutboxRepository;
import com.dalvatix.minecraft.util.BundleFormatter;
import com.dalvatix.minecraft.util.MessageUtil;
import com.dalvatix.minecraft.util.OffenderFormatter;
import com.dalvatix.minecraft.util.StatsFormatter;
import com.dalvatix.minecraft.util.StatusFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both the executor and the tab completer, so command handling and suggestions share
 * the isAdmin rule and the permission node names.
 */
public final class RtCommand implements CommandExecutor, TabCompleter {

    /**
     * Sole shared state; every handler looks up config, services, repositories and API clients
     * through it on each call rather than caching them, so a reload is picked up by the next
     * command.
     */
    private final DalvaTixPlugin plugin;

    public RtCommand(DalvaTixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Lower-cases the first argument with Locale.ROOT so "/rt STATUS" matches "status" in any
     * server locale. Every branch returns the handler's result, and most handlers return true even
     * on a permission or usage error, so Bukkit never prints the command's own usage text for
     * those cases.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            // A bare "/rt" shows the general help; an empty array is passed so the "staff" check
            // in handleHelp cannot match.
            return handleHelp(sender, new String[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            case "report" -> handleReport(sender, args);
            case "status" -> handleStatus(sender);
            case "reports" -> handleReports(sender);
            case "history" -> handleHistory(sender, args);
            case "stats" -> handleStats(sender);
            case "bundles" -> handleBundles(sender);
            case "queue" -> handleQueue(sender);
            case "setup" -> handleSetup(sender, args);
            case "key" -> handleKey(sender, args);
            case "code" -> handleCode(sender, args);
            case "reload" -> handleReload(sender);
            case "help" -> handleHelp(sender, args);
            // Unknown subcommands also get an empty array, so "/rt foo staff" shows the general
            // help, not the staff guide.
            default -> handleHelp(sender, new String[0]);
        };
    }

    /**
     * Needs at least two arguments with the second equal to "staff" (any case) to switch to the
     * staff guide. Otherwise it prints the public lines, then the staff block and the admin block
     * only when the sender holds dalvatix.staff or dalvatix.admin respectively.
     */
    private boolean handleHelp(CommandSender sender, String[] args) {
        if (args.length >= 2 && "staff".equalsIgnoreCase(args[1])) {
            return handleHelpStaff(sender);
        }
        sender.sendMessage(MessageUtil.colorize("&c&l[DalvaTix] &f=== Commands ==="));
        sender.sendMessage(MessageUtil.colorize("  &a/report <player> &7— Report a player"));
        sender.sendMessage(MessageUtil.colorize("  &a/rt status &7— Check plugin health"));
        sender.sendMessage(MessageUtil.colorize("  &a/rt help &7— Show this help"));
        if (sender.hasPermission("dalvatix.staff")) {
            sender.sendMessage(MessageUtil.colorize("  &e--- Staff ---"));
            sender.sendMessage(MessageUtil.colorize("  &a/rt reports &7— Open staff report inbox"));
            sender.sendMessage(MessageUtil.colorize("  &a/rt history <player> &7— Check player report history"));
            sender.sendMessage(MessageUtil.colorize("  &a/rt stats &7— Community statistics"));
            sender.sendMessage(MessageUtil.colorize("  &a/rt bundles &7— Reports grouped by target"));
            sender.sendMessage(MessageUtil.colorize("  &7Tip: &f/rt help staff &7for moderation guide"));
        }
        // This block uses a plain hasPermission check, not isAdmin, so a console or op sender sees
        // it only if that permission resolves true for them.
        if (sender.hasPermission("dalvatix.admin")) {
            sender.sendMessage(MessageUtil.colorize("  &e--- Admin ---"));
            sender.sendMessage(MessageUtil.colorize("  &a/rt setup &7— Connect your server"));
            sender.sendMessage(MessageUtil.colorize("  &a/rt reload &7— Reload configuration"));
            sender.sendMessage(MessageUtil.colorize("  &a/rt queue &7— Sync queue diagnostics"));
        }
        return true;
    }

    /**
     * Prints a fixed guide and always returns true; it has no permission check of its own, since
     * the caller only routes here on "/rt help staff".
     */
    private boolean handleHelpStaff(CommandSender sender) {
        sender.sendMessage(MessageUtil.colorize("&c&l[DalvaTix] &f=== Staff Moderation Guide ==="));
        sender.sendMessage(MessageUtil.colorize(""));
        sender.sendMessage(MessageUtil.colorize("&e Report List &7(/rt reports):"));
        sender.sendMessage(MessageUtil.colorize("  &cRed &7= Urgent  &6Orange &7= High  &aGreen &7= Normal"));
        sender.sendMessage(MessageUtil.colorize("  &fBottom row &7= filter (All, Open, Resolved, Dismissed, Archived)"));
        sender.sendMessage(MessageUtil.colorize("  &7Archived reports are hidden from the default view."));
        sender.sendMessage(MessageUtil.colorize(""));
        sender.sendMessage(MessageUtil.colorize("&e Report Detail &7(click a report):"));
        sender.sendMessage(MessageUtil.colorize("  &fTop: &7Trust score | Web link"));
        sender.sendMessage(MessageUtil.colorize("  &fMiddle: &7Report info | Description | Evidence | Local notes"));
        sender.sendMessage(MessageUtil.colorize("  &fActions: &eKick &7| &cBan &7| &bAdd Note &7| &7Archive"));
        sender.sendMessage(MessageUtil.colorize("  &fBottom: &7Back | Close"));
        sender.sendMessage(MessageUtil.colorize(""));
        sender.sendMessage(MessageUtil.colorize("&e Kick / Ban:"));
        sender.sendMessage(MessageUtil.colorize("  &7Runs the configured command against the offender (console dispatch)"));
        sender.sendMessage(MessageUtil.colorize("  &7Configure templates via &fmoderation.kick_command &7and &fmoderation.ban_command"));
        sender.sendMessage(MessageUtil.colorize(""));
        sender.sendMessage(MessageUtil.colorize("&e Add Note:"));
        sender.sendMessage(MessageUtil.colorize("  &7Type your note text in chat, &f'cancel' &7to abort."));
        sender.sendMessage(MessageUtil.colorize("  &7Notes are stored locally on this server only."));
        sender.sendMessage(MessageUtil.colorize(""));
        sender.sendMessage(MessageUtil.colorize("&e Archive / Unarchive:"));
        sender.sendMessage(MessageUtil.colorize("  &7Click Archive to hide a report from the default inbox."));
        sender.sendMessage(MessageUtil.colorize("  &7Click the &fArchived &7filter tile to view archived reports,"));
        sender.sendMessage(MessageUtil.colorize("  &7then open one and click &aUnarchive &7to return it to the inbox."));
        sender.sendMessage(MessageUtil.colorize("  &7Purely local — does not touch the WordPress backend."));
        return true;
    }

    /**
     * Accepts "/rt report" (one argument) or "/rt report <player>" (two). For one argument the
     * target passed on is null, and the result of submitBareClaim becomes the command's result.
     */
    private boolean handleReport(CommandSender sender, String[] args) {
        PluginConfig config = plugin.getPluginConfig();

        if (!sender.hasPermission("dalvatix.report")) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        if (args.length != 1 && args.length != 2) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getInvalidUsage()));
            return true;
        }

        ReportService reportService = plugin.getReportService();
        // A null ReportService is treated as incomplete setup, and the sender gets the
        // setup-incomplete message instead of a report attempt.
        if (reportService == null) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getSetupIncomplete()));
            return true;
        }

        String targetName = args.length == 2 ? args[1] : null;
        return reportService.submitBareClaim(sender, targetName);
    }

    /**
     * Decides the detail level on the calling thread before going async, so the permission lookups
     * never run off the main thread.
     */
    private boolean handleStatus(CommandSender sender) {
        PluginConfig config = plugin.getPluginConfig();
        String prefix = config.getMessages().getPrefix();

        // Any one of staff, admin or status grants the full view; senders with none get the
        // minimal formatter and no version line.
        boolean showFullDetails = sender.hasPermission("dalvatix.staff")
                || sender.hasPermission("dalvatix.admin")
                || sender.hasPermission("dalvatix.status");

        // Builds the snapshot, which runs outbox count queries, on the async task, then schedules
        // the display on the main thread so sendMessage is called from there.
        Runnable statusTask = () -> {
            StatusSnapshot snapshot = buildStatusSnapshot();
            Runnable displayTask = () -> {
                if (!showFullDetails) {
                    for (String line : StatusFormatter.formatMinimalStatus(snapshot)) {
                        sender.sendMessage(MessageUtil.prefixed(prefix, line));
                    }
                    return;
                }

                String version = plugin.getDescription().getVersion();
                sender.sendMessage(MessageUtil.prefixed(prefix, "&7Version: &f" + version));
                for (String line : StatusFormatter.formatFullStatus(snapshot)) {
                    sender.sendMessage(MessageUtil.prefixed(prefix, line));
                }
            };
            if (Bukkit.getServer() != null) {
                Bukkit.getScheduler().runTask(plugin, displayTask);
            } else {
                displayTask.run();
            }
        };

        // Without a server the whole status path, including the database counts, runs
        // synchronously on the caller's thread.
        if (Bukkit.getServer() != null) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, statusTask);
        } else {
            statusTask.run();
        }

        return true;
    }

    /**
     * Opens page 1 of the staff reports inventory for players. The console and other non-player
     * senders get an error line, since an inventory needs a player.
     */
    private boolean handleReports(CommandSender sender) {
        PluginConfig config = plugin.getPluginConfig();

        if (!sender.hasPermission("dalvatix.staff")) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        if (sender instanceof Player player) {
            plugin.getStaffReportsListener().openReportsList(player, 1);
        } else {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    "&cThis command can only be used by players."));
        }
        return true;
    }

    /**
     * Requires exactly two arguments. The username is taken verbatim from args[1] and passed to
     * fetchOffender on an async task.
     */
    private boolean handleHistory(CommandSender sender, String[] args) {
        PluginConfig config = plugin.getPluginConfig();

        if (!sender.hasPermission("dalvatix.staff")) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    "&cUsage: /rt history <player>"));
            return true;
        }

        String username = args[1];
        String prefix = config.getMessages().getPrefix();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            OffenderProfile profile;
            try {
                profile = plugin.getOffenderApiClient().fetchOffender(username);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to fetch offender: " + e.getMessage());
                sendOnMain(sender, prefix, "&cFailed to fetch offender history: " + e.getMessage());
                return;
            }

            Bukkit.getScheduler().runTask(plugin, () -> {
                List<String> lines;
                // A null profile is treated as "no record" and formatted with the not-found lines,
                // not as an error.
                if (profile != null) {
                    lines = OffenderFormatter.formatProfile(profile);
                } else {
                    lines = OffenderFormatter.formatNotFound(username);
                }
                // Formatter lines are only colorized, not prefixed, so they keep whatever header
                // the formatter supplies.
                for (String line : lines) {
                    sender.sendMessage(MessageUtil.colorize(line));
                }
            });
        });

        return true;
    }

    private boolean handleStats(CommandSender sender) {
        PluginConfig config = plugin.getPluginConfig();

        if (!sender.hasPermission("dalvatix.staff")) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        String prefix = config.getMessages().getPrefix();
        // Sent immediately on the calling thread so the sender sees a reply before the async fetch
        // completes.
        sender.sendMessage(MessageUtil.prefixed(prefix, "&7Fetching stats..."));

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // The try covers both the fetch and the runTask call, so a scheduling failure is
            // reported the same way as a fetch failure.
            try {
                StatsResponse stats =
                        plugin.getStatsApiClient().fetchStats();
                Bukkit.getScheduler().runTask(plugin, () -> {
                    for (String line : StatsFormatter.formatStats(stats)) {
                        sender.sendMessage(MessageUtil.colorize(line));
                    }
                });
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to fetch stats: " + e.getMessage());
                sendOnMain(sender, prefix, "&cFailed to fetch stats. Try again later.");
            }
        });

        return true;
    }

    /**
     * Groups reports by target. Players get an inventory menu and other senders get chat lines.
     */
    private boolean handleBundles(CommandSender sender) {
        PluginConfig config = plugin.getPluginConfig();

        if (!sender.hasPermission("dalvatix.staff")) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Calls fetchReports(1, 100) once and groups only what that single response holds;
                // reports not in it never appear in any bundle.
                ReportsResponse response = plugin.getReportsApiClient().fetchReports(1, 100);
                List<BundleSummary> bundles = BundleSummary.fromReportSummaries(response.reports());

                // The menu is built and opened inside runTask because inventories must be created
                // and opened on the main thread.
                if (sender instanceof Player player) {
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        BundledReportsMenuBuilder builder =
                                new BundledReportsMenuBuilder(plugin, bundles, "&c&lBundled Reports");
                        player.openInventory(builder.build());
                    });
                } else {
                    // For non-players the formatting happens on the async thread, and only the
                    // sendMessage loop is moved to the main thread.
                    List<String> lines = BundleFormatter.formatBundleList(bundles);
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        for (String line : lines) {
                            sender.sendMessage(MessageUtil.colorize(line));
                        }
                    });
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to fetch reports for bundles: " + e.getMessage());
                // Reads the prefix from the config captured when the command started, not from any
                // config reloaded since.
                String prefix = config.getMessages().getPrefix();
                sendOnMain(sender, prefix, "&cFailed to load bundled reports. Try again later.");
            }
        });

        return true;
    }

    /**
     * Admin-only outbox diagnostics. Two lists of entries plus a dead-letter total are packaged
     * into a QueueSnapshot and printed through StatusFormatter.
     */
    private boolean handleQueue(CommandSender sender) {
        PluginConfig config = plugin.getPluginConfig();

        if (!isAdmin(sender)) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        String prefix = config.getMessages().getPrefix();

        Runnable queueTask = () -> {
            try {
                OutboxRepository outbox = plugin.getOutboxRepository();
                // Each list query is passed 20, while the dead-letter figure is a count, so the
                // summary can show a total without loading those rows.
                List<OutboxEntry> pending = outbox.queryFreshPending(20);
                List<OutboxEntry> failed = outbox.queryRetrying(20);
                int deadLetterCount = outbox.countDeadLetters();

                // Both lists map the same six outbox fields into QueueEntry, so a change to
                // fromOutbox's signature must be made in both lambdas.
                List<QueueEntry> pendingQueue = pending.stream()
                        .map(e -> QueueEntry.fromOutbox(e.id(), e.payloadJson(),
                                e.attempts(), e.createdAt(), e.lastAttempt(), e.error()))
                        .collect(Collectors.toList());
                List<QueueEntry> failedQueue = failed.stream()
                        .map(e -> QueueEntry.fromOutbox(e.id(), e.payloadJson(),
                                e.attempts(), e.createdAt(), e.lastAttempt(), e.error()))
                        .collect(Collectors.toList());

                QueueSnapshot snapshot = new QueueSnapshot(pendingQueue, failedQueue, deadLetterCount);

                Runnable displayTask = () -> {
                    for (String line : StatusFormatter.formatQueueSummary(snapshot)) {
                        sender.sendMessage(MessageUtil.prefixed(prefix, line));
                    }
                };

                if (Bukkit.getServer() != null) {
                    Bukkit.getScheduler().runTask(plugin, displayTask);
                } else {
                    displayTask.run();
                }
            } catch (Exception e) {
                Runnable errTask = () -> sender.sendMessage(MessageUtil.prefixed(prefix,
                        "&cFailed to query queue: " + e.getMessage()));
                if (Bukkit.getServer() != null) {
                    Bukkit.getScheduler().runTask(plugin, errTask);
                } else {
                    errTask.run();
                }
            }
        };

        if (Bukkit.getServer() != null) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, queueTask);
        } else {
            queueTask.run();
        }

        return true;
    }

    /**
     * Gathers config, health, outbox counts and sync statistics into one immutable snapshot; it is
     * meant to run on the async task in handleStatus because it queries the outbox.
     */
    private StatusSnapshot buildStatusSnapshot() {
        PluginConfig config = plugin.getPluginConfig();
        HealthCheckService health = plugin.getHealthCheckService();
        OutboxSyncWorker worker = plugin.getOutboxSyncWorker();
        OutboxRepository outbox = plugin.getOutboxRepository();

        int pendingCount = 0;
        int retryingCount = 0;
        int deadLetterCount = 0;

        // The three counts run in order and any exception is swallowed, so a failure keeps the
        // counts already read and leaves the rest at 0. For example, if countRetrying throws,
        // pendingCount keeps its value while retryingCount and deadLetterCount stay 0.
        try {
            pendingCount = outbox.countFreshPending();
            retryingCount = outbox.countRetrying();
            deadLetterCount = outbox.countDeadLetters();
        } catch (Exception ignored) {}

        // Unlike the counts, the health, worker and sync-stats calls are not guarded, so an
        // exception there propagates out of the status task.
        SyncStats stats = worker.getSyncStats();

        return new StatusSnapshot(
                config.isConfigured(),
                config.getConfigErrors(),
                config.getBaseUrl(),
                health.getCachedState(),
                health.isAuthenticated(),
                health.getLastCheckTime(),
                health.getLastHealthy(),
                plugin.isSqliteHealthy(),
                pendingCount,
                retryingCount,
                0,
                deadLetterCount,
                stats.synced(),
                stats.failed(),
                stats.deadLettered(),
                stats.lastAttempt(),
                stats.lastSuccess()
        );
    }

    /**
     * After the admin check, the whole argument array, including "setup" at index 0, is handed to
     * the setup service, which decides the result.
     */
    private boolean handleSetup(CommandSender sender, String[] args) {
        PluginConfig config = plugin.getPluginConfig();

        if (!isAdmin(sender)) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        return plugin.getSetupService().handleSetup(sender, args);
    }

    /**
     * Always goes through the scheduler, so it is used only on the history, stats and bundles
     * paths, which already assume a running server.
     */
    private void sendOnMain(CommandSender sender, String prefix, String message) {
        Bukkit.getScheduler().runTask(plugin, () ->
                sender.sendMessage(MessageUtil.prefixed(prefix, message)));
    }

    /**
     * Validates the key's prefix against PluginConfig.API_KEY_PREFIX before writing it. A failed
     * check leaves the stored config untouched.
     */
    private boolean handleKey(CommandSender sender, String[] args) {
        PluginConfig config = plugin.getPluginConfig();

        if (!isAdmin(sender)) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    "&cUsage: /rt key <api_key>"));
            return true;
        }

        String key = args[1];
        if (!key.startsWith(PluginConfig.API_KEY_PREFIX)) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    "&cInvalid API key. Must start with 'rt_'."));
            return true;
        }

        // The key is written to the live config and saved to disk before the reload, so
        // reloadPluginState reads the new value.
        plugin.getConfig().set("api.api_key", key);
        plugin.saveConfig();

        sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                "&7Reloading plugin with new API key…"));
        runReloadAsync(sender, () -> {
            // The prefix is fetched again from the reloaded config here because the reload may
            // have replaced the messages object that the earlier config held.
            sender.sendMessage(MessageUtil.prefixed(plugin.getPluginConfig().getMessages().getPrefix(),
                    "&aAPI key saved. Plugin reloaded."));
            // Runs only after the reload has finished, so the connection test uses the newly
            // loaded key or code.
            plugin.getSetupService().runPostConfigConnectionTest(sender);
        });
        return true;
    }

    /**
     * Runs reloadPluginState on an async task and then schedules afterReload on the main thread.
     * The callback therefore never starts before the reload returns.
     */
    private void runReloadAsync(CommandSender sender, Runnable afterReload) {
        Runnable reloadTask = () -> {
            plugin.reloadPluginState();
            if (Bukkit.getServer() != null) {
                Bukkit.getScheduler().runTask(plugin, afterReload);
            } else {
                afterReload.run();
            }
        };
        if (Bukkit.getServer() != null) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, reloadTask);
        } else {
            reloadTask.run();
        }
    }

    /**
     * Same flow as handleKey, but the value must fully match COMMUNITY_CODE_PATTERN and is saved
     * under community.code.
     */
    private boolean handleCode(CommandSender sender, String[] args) {
        PluginConfig config = plugin.getPluginConfig();

        if (!isAdmin(sender)) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    "&cUsage: /rt code <community_code>"));
            return true;
        }

        String code = args[1];
        if (!PluginConfig.COMMUNITY_CODE_PATTERN.matcher(code).matches()) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    "&cInvalid code. Expected format: RT-XXXXXX (e.g. RT-ABC123)."));
            return true;
        }

        plugin.getConfig().set("community.code", code);
        plugin.saveConfig();

        sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                "&7Reloading plugin with new code…"));
        runReloadAsync(sender, () -> {
            sender.sendMessage(MessageUtil.prefixed(plugin.getPluginConfig().getMessages().getPrefix(),
                    "&aCommunity code saved. Plugin reloaded."));
            plugin.getSetupService().runPostConfigConnectionTest(sender);
        });
        return true;
    }

    /**
     * Reloads without changing any config value first. Once the reload is done it confirms to the
     * sender and writes a CONFIG_RELOADED audit entry naming the sender.
     */
    private boolean handleReload(CommandSender sender) {
        PluginConfig config = plugin.getPluginConfig();

        if (!isAdmin(sender)) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getNoPermission()));
            return true;
        }

        sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                "&7Reloading configuration…"));

        Runnable reloadTask = () -> {
            plugin.reloadPluginState();

            Runnable completeTask = () -> {
                sender.sendMessage(MessageUtil.prefixed(plugin.getPluginConfig().getMessages().getPrefix(),
                        plugin.getPluginConfig().getMessages().getReloadSuccess()));
                // The audit logger is looked up after the reload and skipped when null, so a
                // reload that leaves no logger still reports success.
                if (plugin.getAuditLogger() != null) {
                    plugin.getAuditLogger().log(new AuditEvent(
                            AuditEventType.CONFIG_RELOADED,
                            0L, null, "Config reloaded by " + sender.getName()
                    ));
                }
            };

            if (Bukkit.getServer() != null) {
                Bukkit.getScheduler().runTask(plugin, completeTask);
            } else {
                completeTask.run();
            }
        };

        if (Bukkit.getServer() != null) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, reloadTask);
        } else {
            reloadTask.run();
        }
        return true;
    }

    /**
     * For the first argument, returns only subcommands the sender may use. For some second
     * arguments it returns null and for everything else an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Copied into a mutable ArrayList because List.of is immutable and the permission
            // branches append to it.
            List<String> subs = new ArrayList<>(List.of("report", "status", "help"));
            if (sender.hasPermission("dalvatix.staff")) {
                subs.add("reports");
                subs.add("history");
                subs.add("stats");
                subs.add("bundles");
            }
            if (isAdmin(sender)) {
                subs.add("setup");
                subs.add("key");
                subs.add("code");
                subs.add("reload");
                subs.add("queue");
            }
            return filter(subs, args[0]);
        }

        if (args.length == 2 && "report".equalsIgnoreCase(args[0])) {
            // Returning null lets Bukkit fall back to its default completion of online player
            // names for the report target.
            return null;
        }
        if (args.length == 2 && "help".equalsIgnoreCase(args[0])) {
            return filter(List.of("staff"), args[1]);
        }
        if (args.length == 2 && "setup".equalsIgnoreCase(args[0])) {
            return filter(List.of("cancel"), args[1]);
        }
        if (args.length == 2 && "history".equalsIgnoreCase(args[0])) {
            return null;
        }

        // An empty list suppresses Bukkit's default player-name suggestions for all other
        // positions.
        return List.of();
    }

    /**
     * Keeps entries whose lower-cased form starts with the lower-cased token, then sorts them. For
     * a staff sender who is not an admin, the token "RE" yields [report, reports].
     */
    private List<String> filter(List<String> input, String token) {
        String lower = token.toLowerCase(Locale.ROOT);
        return input.stream()
                .filter(entry -> entry.toLowerCase(Locale.ROOT).startsWith(lower))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Package-private and static so other classes in this package can share the rule. Any one of
     * the four conditions is enough: console sender, op, dalvatix.admin or dalvatix.*.
     */
    static boolean isAdmin(CommandSender sender) {
        return sender instanceof ConsoleCommandSender
                || sender.isOp()
                || sender.hasPermission("dalvatix.admin")
                || sender.hasPermission("dalvatix.*");
    }
}
