package com.dalvatix.minecraft.service;

import com.dalvatix.libs.gson.Gson;
import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.api.RtApiClient;
import com.dalvatix.minecraft.config.PluginConfig;
import com.dalvatix.minecraft.model.ApiReportPayload;
import com.dalvatix.minecraft.storage.OutboxRepository;
import com.dalvatix.minecraft.util.MessageUtil;

import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Entry point for starting a report. It applies the config gates and policy checks, then submits a
 * bare claim asynchronously.
 */
public final class ReportService {

    private final DalvaTixPlugin plugin;
    private final PluginConfig config;
    private final CooldownService cooldownService;
    private final RtApiClient apiClient;
    private final PolicyEngine policyEngine;
    private final OutboxRepository outboxRepository;
    private final DuplicateDetector duplicateDetector;
    private final BundleDetector bundleDetector;
    private final Gson gson;

    public ReportService(DalvaTixPlugin plugin, PluginConfig config,
                         CooldownService cooldownService, RtApiClient apiClient,
                         PolicyEngine policyEngine, OutboxRepository outboxRepository,
                         DuplicateDetector duplicateDetector, BundleDetector bundleDetector) {
        this.plugin = plugin;
        this.config = config;
        this.cooldownService = cooldownService;
        this.apiClient = apiClient;
        this.policyEngine = policyEngine;
        this.outboxRepository = outboxRepository;
        this.duplicateDetector = duplicateDetector;
        this.bundleDetector = bundleDetector;
        this.gson = new Gson();
    }

    /**
     * Start a bare report claim. No evidence is collected here -- the sender
     * receives a claim link to complete the report.
     */
    public boolean submitBareClaim(CommandSender sender, String targetName) {
        // Master switch: reporting may be disabled in config.
        if (!config.isReportsEnabled()) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    "&cReporting is disabled on this server. "
                            + "Ask an admin to set reports.enabled=true in config.yml."));
            return true;
        }

        // Setup gate: refuse until the plugin is configured.
        if (!config.isConfigured()) {
            sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                    config.getMessages().getSetupIncomplete()));
            return true;
        }

        // Anti-abuse policy check (players only)
        if (sender instanceof Player player) {
            PolicyResult policyResult = policyEngine.evaluate(
                    player.getUniqueId(), player.getName(), targetName);

            if (!policyResult.isAllowed()) {
                // The denial reason replaces every "%s" in the configured template.
                String msg = config.getMessages().getPolicyDenied()
                        .replace("%s", policyResult.reason());
                sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(), msg));
                return true;
            }
        } else {
            if (!config.isAllowConsoleReports()) {
                sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                        config.getMessages().getNoPermission()));
                return true;
            }
        }

        // Build and submit a bare claim payload
        String idempotencyKey = UUID.randomUUID().toString();
        ApiReportPayload payload = buildBareClaimPayload(sender, targetName, idempotencyKey);

        // Submit asynchronously -- cooldown and audit handled inside the callback on the main thread
        apiClient.submitReport(payload, (success, message, statusCode, reportId, claimUrl) -> {
            // Schedule back to main thread for Bukkit API and mutable state
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The cooldown and the duplicate window start only once a submission succeeds
                // with a claim link. Until then the policy check does not see it, and a failed
                // attempt, which the player is told to try again, does not make the player wait.
                boolean linked = success && claimUrl != null && !claimUrl.isBlank();
                if (linked && sender instanceof Player p) {
                    cooldownService.markSubmitted(p.getUniqueId());
                    duplicateDetector.recordReport(p.getUniqueId(), targetName);
                }

                if (linked) {
                    MessageUtil.sendClaimLink(sender, config.getMessages().getPrefix(),
                            "&aClick to complete your report. Expires in 30 min.",
                            claimUrl);
                } else if (success) {
                    sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                            "&cCould not generate a report link. Please try again."));
                } else {
                    sender.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(),
                            "&cCould not start a report. The reporting system is temporarily unavailable. Please try again later."));

                    // Audit submission failures
                    AuditBridge.log(new AuditEvent(
                            AuditEventType.REPORT_SYNC_FAILED,
                            0L,
                            targetName != null ? targetName : "",
                            "Bare claim failed: " + message
                    ));
                }
            });
        });

        return true;
    }

    /**
     * Queues a report completed in the menu flow. The full payload goes into the report outbox,
     * which OutboxSyncWorker sends on its next run, giving the reporter the claim link. Runs off
     * the main thread; messages are sent from the main thread.
     */
    public void submitReport(Player player, String target, String category, String reason,
                             List<String> evidenceUrls) {
        String idempotencyKey = UUID.randomUUID().toString();
        ApiReportPayload payload = new ApiReportPayload(
                target,
                category,
                reason,
                "minecraft",
                config.getCommunityCode(),
                player.getName(),
                null,
                "minecraft",
                serverIdOrNull(),
                List.copyOf(evidenceUrls),
                idempotencyKey
        );

        String message;
        try {
            if (outboxRepository == null) {
                throw new SQLException("SQLite is unavailable");
            }
            long outboxId = outboxRepository.insert(gson.toJson(payload), idempotencyKey);
            cooldownService.markSubmitted(player.getUniqueId());
            duplicateDetector.recordReport(player.getUniqueId(), target);
            AuditBridge.log(new AuditEvent(AuditEventType.REPORT_QUEUED, outboxId, target,
                    "Queued by " + player.getName()));
            message = config.getMessages().getReportSuccess();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to queue report: " + e.getMessage());
            message = "&cCould not save your report. Please try again later.";
        }
        String finalMessage = message;
        Bukkit.getScheduler().runTask(plugin, () ->
                player.sendMessage(MessageUtil.prefixed(config.getMessages().getPrefix(), finalMessage)));
    }

    private ApiReportPayload buildBareClaimPayload(CommandSender sender, String targetName,
                                                   String idempotencyKey) {
        String reporterName;
        if (sender instanceof Player player) {
            reporterName = player.getName();
        } else {
            // Falls back to "Console" when the sender reports no name.
            reporterName = sender.getName() != null ? sender.getName() : "Console";
        }

        String serverId = serverIdOrNull();

        // The arguments are positional and must follow ApiReportPayload's constructor order.
        // Category, description, guild id and evidence stay null because the report is completed
        // through the claim link.
        return new ApiReportPayload(
                targetName,     // offender_username
                null,           // category
                null,           // description
                "minecraft",    // game_name
                config.getCommunityCode(),
                reporterName,   // reporter
                null,           // discord_guild_id
                "minecraft",    // source_platform
                serverId,
                null,           // evidence_urls
                idempotencyKey  // idempotency_key
        );
    }

    /**
     * A blank server id is sent as null.
     */
    private String serverIdOrNull() {
        String serverId = config.getServerId();
        return serverId == null || serverId.isBlank() ? null : serverId;
    }
}
