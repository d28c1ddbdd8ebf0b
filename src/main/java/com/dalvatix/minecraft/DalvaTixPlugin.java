/*
 * Runs the plugin's lifecycle and holds the current service instances for the rest of the program.
 * onEnable writes the default config, builds every service through reloadPluginState, then
 * registers commands and listeners and logs whether setup is complete. reloadPluginState stops the
 * old timers and drains the old outbox worker. It then builds a full new set of config, shared
 * HTTP client, SQLite repositories, policy engine and API clients in local variables, and only
 * afterwards publishes them to the volatile fields and closes the old client and database. The
 * getters return whatever the latest reload published, so a reference kept from before a reload
 * can point at a closed client or database. onDisable cancels the timers, stops sanction capture
 * and setup, cancels in-flight HTTP calls and closes SQLite.
 */
package com.dalvatix.minecraft;

import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.minecraft.api.OffenderApiClient;
import com.dalvatix.minecraft.api.ReportsApiClient;
import com.dalvatix.minecraft.api.RtApiClient;
import com.dalvatix.minecraft.api.SanctionApiClient;
import com.dalvatix.minecraft.api.StatsApiClient;
import com.dalvatix.minecraft.api.TrustScoreApiClient;
import com.dalvatix.minecraft.command.ReportAliasCommand;
import com.dalvatix.minecraft.command.RtCommand;
import com.dalvatix.minecraft.config.PluginConfig;
import com.dalvatix.minecraft.gui.ReportSessionManager;
import com.dalvatix.minecraft.listener.GuiListener;
import com.dalvatix.minecraft.listener.LiteBansSanctionListener;
import com.dalvatix.minecraft.listener.PunishmentCommandListener;
import com.dalvatix.minecraft.listener.StaffReportsListener;
import com.dalvatix.minecraft.service.AuditBridge;
import com.dalvatix.minecraft.service.AuditEvent;
import com.dalvatix.minecraft.service.AuditEventType;
import com.dalvatix.minecraft.service.AuditLogger;
import com.dalvatix.minecraft.service.BackendTrustGate;
import com.dalvatix.minecraft.service.BundleDetector;
import com.dalvatix.minecraft.service.CategoryService;
import com.dalvatix.minecraft.service.ConfigIssue;
import com.dalvatix.minecraft.service.ConfigSeverity;
import com.dalvatix.minecraft.service.ConfigValidator;
import com.dalvatix.minecraft.service.CooldownService;
import com.dalvatix.minecraft.service.DuplicateDetector;
import com.dalvatix.minecraft.service.HealthCheckService;
import com.dalvatix.minecraft.service.OutboxSyncWorker;
import com.dalvatix.minecraft.service.PlaytimeGate;
import com.dalvatix.minecraft.service.PolicyConfig;
import com.dalvatix.minecraft.service.PolicyEngine;
import com.dalvatix.minecraft.service.ReportService;
import com.dalvatix.minecraft.service.SanctionCaptureMode;
import com.dalvatix.minecraft.service.SanctionSyncWorker;
import com.dalvatix.minecraft.service.ServerSettingsService;
import com.dalvatix.minecraft.service.SetupService;
import com.dalvatix.minecraft.service.TestPermissionsLoader;
import com.dalvatix.minecraft.storage.LocalArchiveRepository;
import com.dalvatix.minecraft.storage.LocalNotesRepository;
import com.dalvatix.minecraft.storage.OutboxRepository;
import com.dalvatix.minecraft.storage.SQLiteManager;
import com.dalvatix.minecraft.storage.SanctionOutboxRepository;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Statistic;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main-thread code writes these fields and scheduler threads read them: reloadPluginState assigns
 * them, the async timer lambdas read them when they run, and the getters hand them to other code.
 */
public final class DalvaTixPlugin extends JavaPlugin {

    /**
     * Volatile so that async timer tasks and other threads see the instances published by the most
     * recent reloadPluginState.
     */
    private volatile PluginConfig pluginConfig;
    private volatile CooldownService cooldownService;
    private volatile RtApiClient apiClient;
    private volatile ReportService reportService;
    private volatile SQLiteManager sqliteManager;
    private volatile OutboxRepository outboxRepository;
    private volatile LocalNotesRepository localNotesRepository;
    private volatile LocalArchiveRepository localArchiveRepository;
    /**
     * False when SQLiteManager.initialize threw during the last reload, in which case the outbox,
     * notes, archive and sanction outbox repositories are all null.
     */
    private volatile boolean sqliteHealthy;
    private volatile HealthCheckService healthCheckService;
    private volatile PolicyEngine policyEngine;
    private volatile OutboxSyncWorker outboxSyncWorker;
    private volatile DuplicateDetector duplicateDetector;
    private volatile BundleDetector bundleDetector;
    /**
     * One OkHttpClient per reload, passed to the server settings, health, trust, category and API
     * clients so they share one dispatcher and connection pool.
     */
    private volatile OkHttpClient sharedHttpClient;
    /**
     * Task handles are not volatile: they are only assigned and cancelled from reloadPluginState
     * and onDisable.
     */
    private BukkitTask healthCheckTask;
    private BukkitTask outboxSyncTask;
    private BukkitTask maintenanceCleanupTask;
    private volatile CategoryService categoryService;

    private volatile ReportsApiClient reportsApiClient;
    private volatile OffenderApiClient offenderApiClient;
    private volatile TrustScoreApiClient trustScoreApiClient;
    private volatile StatsApiClient statsApiClient;
    private volatile AuditLogger auditLogger;
    private volatile StaffReportsListener staffReportsListener;
    private volatile ServerSettingsService serverSettingsService;
    private volatile SetupService setupService;
    private BukkitTask categoryRefreshTask;

    private volatile SanctionApiClient sanctionApiClient;
    private volatile SanctionOutboxRepository sanctionOutboxRepository;
    private volatile SanctionSyncWorker sanctionSyncWorker;
    private volatile LiteBansSanctionListener liteBansSanctionListener;
    private BukkitTask sanctionSyncTask;

    /**
     * Sessions of the category / reason / evidence / confirm menu flow, kept across reloads. Its
     * cleanExpired drops sessions older than 300 s.
     */
    private final ReportSessionManager reportSessionManager = new ReportSessionManager(300);

    /**
     * The order matters: reloadPluginState must publish pluginConfig before
     * registerSanctionCapture and logConfigurationStatus read it, and logConfigurationStatus reads
     * it without a null check.
     */
    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml only when the data folder has none, so an existing
        // file is not overwritten.
        saveDefaultConfig();
        // Created once here rather than in reloadPluginState, so the same SetupService outlives
        // every reload and is shut down only in onDisable.
        setupService = new SetupService(this);
        reloadPluginState();
        registerCommands();
        registerListeners();
        maybeRegisterTestPermissions();
        logConfigurationStatus();
        if (auditLogger != null) auditLogger.log(new AuditEvent(AuditEventType.PLUGIN_STARTED, 0, null, "Plugin enabled"));
    }

    /**
     * Registers the test permissions loader, only when the RT_E2E environment variable is "1"
     * and the loader has entries.
     */
    private void maybeRegisterTestPermissions() {
        // Any value other than exactly "1", including an unset variable, skips the loader.
        if (!"1".equals(System.getenv("RT_E2E"))) return;
        TestPermissionsLoader loader = new TestPermissionsLoader(this);
        if (loader.hasEntries()) {
            getServer().getPluginManager().registerEvents(loader, this);
        }
    }

    @Override
    public void onDisable() {
        // Logged first, while the audit logger's owner is still fully running.
        if (auditLogger != null) auditLogger.log(new AuditEvent(AuditEventType.PLUGIN_STOPPED, 0, null, "Plugin disabled"));
        if (healthCheckTask != null) healthCheckTask.cancel();
        if (outboxSyncTask != null) outboxSyncTask.cancel();
        if (maintenanceCleanupTask != null) maintenanceCleanupTask.cancel();
        if (categoryRefreshTask != null) categoryRefreshTask.cancel();
        if (sanctionSyncTask != null) sanctionSyncTask.cancel();
        if (liteBansSanctionListener != null) {
            // Catches Throwable so that errors as well as exceptions during unregistering cannot
            // stop the remaining shutdown steps.
            try { liteBansSanctionListener.unregister(); } catch (Throwable ignored) {}
        }
        if (setupService != null) {
            try { setupService.shutdown(); } catch (Exception ignored) {}
        }
        if (apiClient != null) {
            try {
                // Cancels calls still queued or running on the report API client's HTTP client
                // before the client is closed.
                apiClient.getHttpClient().dispatcher().cancelAll();
            } catch (Exception ignored) {}
            apiClient.close();
        }
        if (sharedHttpClient != null) {
            try {
                sharedHttpClient.dispatcher().cancelAll();
            } catch (Exception ignored) {}
            // Stops the shared dispatcher's threads from taking new work, then waits up to 5
            // seconds for running calls. If interrupted, it restores the interrupt flag and goes
            // on to evict pooled connections.
            sharedHttpClient.dispatcher().executorService().shutdown();
            try {
                sharedHttpClient.dispatcher().executorService().awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            sharedHttpClient.connectionPool().evictAll();
        }
        // Closed last, after the timers and HTTP clients that could still be writing through the
        // repositories have been stopped.
        if (sqliteManager != null) {
            sqliteManager.close();
        }
    }

    /**
     * Rebuilds every service from a fresh read of config.yml. It is called from onEnable and is
     * public so that other code, such as a reload command, can call it again.
     */
    public void reloadPluginState() {
        // Rereads config.yml from disk so the PluginConfig built below sees the current file.
        reloadConfig();

        // The old references are captured before anything is replaced, because the fields are
        // overwritten below and these objects still have to be cancelled or closed afterwards.
        BukkitTask oldHealthCheck = healthCheckTask;
        BukkitTask oldOutboxSync = outboxSyncTask;
        BukkitTask oldMaintenanceCleanup = maintenanceCleanupTask;
        BukkitTask oldCategoryRefresh = categoryRefreshTask;
        BukkitTask oldSanctionSync = sanctionSyncTask;
        RtApiClient oldApiClient = apiClient;
        SQLiteManager oldSqliteManager = sqliteManager;
        OkHttpClient oldSharedHttpClient = sharedHttpClient;

        // Cancelling only stops future runs. A task body already running on another thread keeps
        // going, which is why the outbox worker is drained separately below.
        if (oldMaintenanceCleanup != null) oldMaintenanceCleanup.cancel();
        if (oldHealthCheck != null) oldHealthCheck.cancel();
        if (oldOutboxSync != null) oldOutboxSync.cancel();
        if (oldCategoryRefresh != null) oldCategoryRefresh.cancel();
        if (oldSanctionSync != null) oldSanctionSync.cancel();

        OutboxSyncWorker oldOutboxSyncWorker = outboxSyncWorker;
        if (oldOutboxSyncWorker != null) {
            // Shuts the old worker down, then polls isSyncing every 50 ms until it stops or 5000
            // ms pass. For example, a sync that needs 2 s more ends the wait after about 2 s. This
            // blocks the calling thread for up to 5 s.
            oldOutboxSyncWorker.shutdown();
            long deadline = System.currentTimeMillis() + 5000L;
            while (oldOutboxSyncWorker.isSyncing() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting, so the warning below may fire
                    // even though the worker was still finishing.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (oldOutboxSyncWorker.isSyncing()) {
                getLogger().warning("Outbox worker did not drain within 5s; audits from pre-reload state may still fire.");
            }
        }

        PluginConfig newConfig = new PluginConfig(this);
        OkHttpClient newSharedHttpClient = new OkHttpClient();
        ServerSettingsService newServerSettingsService = null;
        // Server settings are fetched only when a server id is configured. The fetch runs
        // synchronously on this thread, and a failure only logs a warning and keeps the file-based
        // values.
        if (!newConfig.getServerId().isEmpty()) {
            newServerSettingsService = new ServerSettingsService(
                    newConfig.getBaseUrl(), newConfig.getApiKey(), newConfig.getServerId(), newSharedHttpClient);
            try {
                Map<String, String> serverSettings = newServerSettingsService.fetchSettings();
                // Overrides are applied to newConfig before any service below reads it, so, for
                // example, a rate_limit_override already affects CooldownService and PolicyConfig.
                applyServerSettings(newConfig, serverSettings);
            } catch (Exception e) {
                getLogger().warning("Failed to fetch server settings: " + e.getMessage());
            }
        }

        CooldownService newCooldown = new CooldownService(newConfig.getCooldownSeconds());
        RtApiClient newApiClient = new RtApiClient(newConfig, getLogger());
        // The audit log lives in the plugin's data folder as audit.log.
        java.nio.file.Path auditPath = java.nio.file.Path.of(getDataFolder().getAbsolutePath(), "audit.log");
        AuditLogger newAuditLogger = new AuditLogger(auditPath);

        SQLiteManager newSqliteManager = new SQLiteManager(newConfig.getSqlitePath());
        OutboxRepository newOutboxRepository;
        LocalNotesRepository newLocalNotesRepository;
        LocalArchiveRepository newLocalArchiveRepository;
        SanctionOutboxRepository newSanctionOutboxRepository;
        boolean newSqliteHealthy;
        try {
            // If initialize throws, all four repositories stay null and sqliteHealthy is false.
            // The workers and ReportService below then receive null repositories, while the
            // manager itself is still published and later closed.
            newSqliteManager.initialize();
            newOutboxRepository = new OutboxRepository(newSqliteManager);
            newLocalNotesRepository = new LocalNotesRepository(newSqliteManager);
            newLocalArchiveRepository = new LocalArchiveRepository(newSqliteManager);
            newSanctionOutboxRepository = new SanctionOutboxRepository(newSqliteManager);
            newSqliteHealthy = true;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize SQLite database", e);
            newOutboxRepository = null;
            newLocalNotesRepository = null;
            newLocalArchiveRepository = null;
            newSanctionOutboxRepository = null;
            newSqliteHealthy = false;
        }

        // Seconds are multiplied by a long to get milliseconds without int overflow, e.g. a TTL of
        // 30 gives 30000 ms.
        HealthCheckService newHealthCheck = new HealthCheckService(newConfig.getBaseUrl(), newConfig.getApiKey(),
                newConfig.getHealthCacheTtlSeconds() * 1000L, newSharedHttpClient);
        DuplicateDetector newDuplicateDetector = new DuplicateDetector(newConfig.getDuplicateWindowSeconds());
        BundleDetector newBundleDetector = new BundleDetector(newConfig.getBundleWindowSeconds());

        // Reads the minimum playtime from newConfig on each call. A player who is not online on
        // this server passes the gate.
        PlaytimeGate playtimeGate = playerId -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null) return true;

            // PLAY_ONE_MINUTE is counted in ticks; 1200 ticks per minute
            int ticks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
            // Integer division rounds down: 71999 ticks give 59 minutes, which fails a 60-minute
            // minimum, while 72000 ticks give 60 and pass.
            int minutes = ticks / 1200;
            return minutes >= newConfig.getMinPlaytimeMinutes();
        };

        // The arguments are positional, in the order PolicyConfig declares them. The four literal
        // true values are fixed here and are not read from config.
        PolicyConfig policyConfig = new PolicyConfig(
                newConfig.getCooldownSeconds(),
                newConfig.getDuplicateWindowSeconds(),
                newConfig.getMinPlaytimeMinutes(),
                newConfig.getBundleWindowSeconds(),
                true,
                true,
                true,
                true,
                newConfig.isBlockSelfReports(),
                newConfig.isTrustCheckEnabled(),
                newConfig.getTrustThreshold()
        );

        // The trust gate reuses the health check and the same millisecond TTL as the health cache.
        BackendTrustGate trustGate = new BackendTrustGate(newConfig.getBaseUrl(), newConfig.getApiKey(),
                newSharedHttpClient, newConfig.getTrustThreshold(), newConfig.getHealthCacheTtlSeconds() * 1000L,
                newHealthCheck);
        // The cooldown, duplicate and bundle detectors are the same instances given to
        // ReportService and cleaned by the maintenance timer, so all of them share one set of
        // state.
        PolicyEngine newPolicyEngine = new PolicyEngine(newCooldown, newDuplicateDetector, newBundleDetector,
                playtimeGate, trustGate, policyConfig);
        // Receives a null repository when SQLite failed to initialize above.
        OutboxSyncWorker newOutboxSyncWorker = new OutboxSyncWorker(newOutboxRepository, newApiClient,
                newHealthCheck, newConfig.getSyncMaxAttempts(), getLogger(), this,
                newConfig.getMessages().getPrefix());
        ReportService newReportService = new ReportService(this, newConfig, newCooldown, newApiClient,
                newPolicyEngine, newOutboxRepository, newDuplicateDetector, newBundleDetector);

        CategoryService newCategoryService = new CategoryService(newConfig.getBaseUrl(), newConfig.getApiKey(), newSharedHttpClient, newConfig.getCategoryDisplays());

        ReportsApiClient newReportsApiClient = new ReportsApiClient(newConfig.getBaseUrl(), newConfig.getApiKey(), newSharedHttpClient);
        // The community code is set on the reports client only. The other API clients get just the
        // base URL, API key and shared HTTP client.
        newReportsApiClient.setCommunityCode(newConfig.getCommunityCode());
        OffenderApiClient newOffenderApiClient = new OffenderApiClient(newConfig.getBaseUrl(), newConfig.getApiKey(), newSharedHttpClient);
        TrustScoreApiClient newTrustScoreApiClient = new TrustScoreApiClient(newConfig.getBaseUrl(), newConfig.getApiKey(), newSharedHttpClient);
        StatsApiClient newStatsApiClient = new StatsApiClient(newConfig.getBaseUrl(), newConfig.getApiKey(), newSharedHttpClient);
        SanctionApiClient newSanctionApiClient = new SanctionApiClient(newConfig.getBaseUrl(), newConfig.getApiKey(), newSharedHttpClient);
        // Gets the same maximum attempt count as the outbox worker.
        SanctionSyncWorker newSanctionSyncWorker = new SanctionSyncWorker(newSanctionOutboxRepository,
                newSanctionApiClient, newConfig.getSyncMaxAttempts(), getLogger());

        // Publishing starts only after every object above was built. If construction threw
        // earlier, the fields keep the old instances, although their timers were already cancelled
        // and the old outbox worker shut down.
        pluginConfig = newConfig;
        cooldownService = newCooldown;
        apiClient = newApiClient;
        auditLogger = newAuditLogger;
        // Also points the static AuditBridge at the new logger, so code that logs through the
        // bridge writes to the same audit.log.
        AuditBridge.setLogger(newAuditLogger);
        sqliteManager = newSqliteManager;
        outboxRepository = newOutboxRepository;
        localNotesRepository = newLocalNotesRepository;
        localArchiveRepository = newLocalArchiveRepository;
        sqliteHealthy = newSqliteHealthy;
        healthCheckService = newHealthCheck;
        duplicateDetector = newDuplicateDetector;
        bundleDetector = newBundleDetector;
        policyEngine = newPolicyEngine;
        outboxSyncWorker = newOutboxSyncWorker;
        reportService = newReportService;
        categoryService = newCategoryService;
        reportsApiClient = newReportsApiClient;
        offenderApiClient = newOffenderApiClient;
        trustScoreApiClient = newTrustScoreApiClient;
        statsApiClient = newStatsApiClient;
        serverSettingsService = newServerSettingsService;
        sanctionApiClient = newSanctionApiClient;
        sanctionOutboxRepository = newSanctionOutboxRepository;
        sanctionSyncWorker = newSanctionSyncWorker;
        sharedHttpClient = newSharedHttpClient;

        // Must come after pluginConfig is assigned, because it reads the new
        // keep-namespaced-aliases setting.
        refreshNamespacedAliasPolicy();

        // The old resources are closed only after the new ones are published, so readers switch
        // over before the old objects go away.
        if (oldApiClient != null) oldApiClient.close();
        if (oldSqliteManager != null) oldSqliteManager.close();
        if (oldSharedHttpClient != null) {
            // For the old shared client this only stops its executor from taking new work and
            // evicts idle connections. Calls already running are left to finish.
            oldSharedHttpClient.dispatcher().executorService().shutdown();
            oldSharedHttpClient.connectionPool().evictAll();
        }

        // Config problems are only logged, as severe for ERROR and as warnings otherwise. The
        // reload goes ahead either way.
        ConfigValidator validator = new ConfigValidator(newConfig);
        for (ConfigIssue issue : validator.validateAll()) {
            if (issue.severity() == ConfigSeverity.ERROR) {
                getLogger().severe("[Config] " + issue.field() + ": " + issue.message());
            } else {
                getLogger().warning("[Config] " + issue.field() + ": " + issue.message());
            }
        }

        // Runs on the main thread every 1200 ticks, which is 60 s at 20 ticks per second, with the
        // first run after one full interval. It reads the fields when it runs, so it always cleans
        // the current detectors.
        maintenanceCleanupTask = getServer().getScheduler().runTaskTimer(this, () -> {
            cooldownService.cleanup();
            duplicateDetector.cleanup();
            bundleDetector.cleanup();
        }, 1200L, 1200L);

        // Seconds times 20 gives ticks, e.g. 30 s becomes 600 ticks. The first health check runs
        // immediately off the main thread.
        long healthIntervalTicks = newConfig.getHealthCheckIntervalSeconds() * 20L;
        healthCheckTask = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            healthCheckService.checkHealth();
        }, 0L, healthIntervalTicks);

        long syncIntervalTicks = newConfig.getSyncIntervalSeconds() * 20L;
        // The first outbox sync waits one full interval, so the health check has already run once
        // by then.
        outboxSyncTask = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            outboxSyncWorker.sync();
        }, syncIntervalTicks, syncIntervalTicks);

        sanctionSyncTask = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // Copies the field into a local before the null check, so the check and the call use
            // the same worker even if a reload replaces it in between.
            SanctionSyncWorker worker = sanctionSyncWorker;
            if (worker != null) worker.sync();
        }, syncIntervalTicks, syncIntervalTicks);

        // Categories load right away and then refresh every 6000 ticks, which is 5 minutes at 20
        // ticks per second.
        categoryRefreshTask = getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            categoryService.refreshCategories();
        }, 0L, 6000L);
    }

    /**
     * requireNonNull makes enabling fail with a clear message if plugin.yml lacks either command.
     * The same object serves as executor and tab completer for each command.
     */
    private void registerCommands() {
        RtCommand rtCommand = new RtCommand(this);
        PluginCommand rt = Objects.requireNonNull(getCommand("rt"),
                "Command /rt not defined in plugin.yml");
        rt.setExecutor(rtCommand);
        rt.setTabCompleter(rtCommand);

        ReportAliasCommand reportAlias = new ReportAliasCommand(this);
        PluginCommand report = Objects.requireNonNull(getCommand("report"),
                "Command /report not defined in plugin.yml");
        report.setExecutor(reportAlias);
        report.setTabCompleter(reportAlias);
    }

    /**
     * Adds or removes the namespaced aliases. For example, namespace "example" with keep set to
     * true puts "example:rt" and "example:report" into the map, and with keep set to false removes
     * both keys. The method is static and package-visible, so it can be called without a running
     * server.
     */
    static void applyNamespacedAliasPolicy(Map<String, Object> knownCommands, String namespace,
                                           Object rtCommand, Object reportCommand, boolean keepNamespacedAliases) {
        String rtAlias = namespace + ":rt";
        String reportAlias = namespace + ":report";

        if (keepNamespacedAliases) {
            knownCommands.put(rtAlias, rtCommand);
            knownCommands.put(reportAlias, reportCommand);
        } else {
            knownCommands.remove(rtAlias);
            knownCommands.remove(reportAlias);
        }
    }

    private void refreshNamespacedAliasPolicy() {
        PluginCommand rt = getCommand("rt");
        PluginCommand report = getCommand("report");
        // Does nothing unless both commands are registered.
        if (rt == null || report == null) {
            return;
        }

        // The command map and its known-commands map are found by reflection on the runtime server
        // and command map classes. Any failure is logged at FINE level and leaves the map
        // unchanged.
        try {
            Class<?> serverClass = getServer().getClass();
            java.lang.reflect.Method getCommandMap = serverClass.getMethod("getCommandMap");
            Object commandMap = getCommandMap.invoke(getServer());

            java.lang.reflect.Method getKnownCommands = commandMap.getClass().getMethod("getKnownCommands");
            @SuppressWarnings("unchecked")
            Map<String, Object> knownCommands = (Map<String, Object>) getKnownCommands.invoke(commandMap);

            // When no config has been loaded yet, the aliases are kept.
            applyNamespacedAliasPolicy(
                    knownCommands,
                    getName().toLowerCase(java.util.Locale.ROOT),
                    rt,
                    report,
                    pluginConfig == null || pluginConfig.isKeepNamespacedAliases()
            );
        } catch (Exception e) {
            getLogger().fine("Could not apply namespaced command alias policy: " + e.getMessage());
        }
    }

    /**
     * The staff reports listener is kept in a field for its getter. The GUI listener is registered
     * anonymously.
     */
    private void registerListeners() {
        staffReportsListener = new StaffReportsListener(this);
        getServer().getPluginManager().registerEvents(staffReportsListener, this);
        getServer().getPluginManager().registerEvents(new GuiListener(this), this);
        registerSanctionCapture();
    }

    /**
     * Called only from onEnable, so a change to the sanction capture settings takes effect only
     * after a restart, not after reloadPluginState.
     */
    private void registerSanctionCapture() {
        PluginConfig config = this.pluginConfig;
        PunishmentCommandListener commandListener = new PunishmentCommandListener(this);
        boolean litebansPresent = getServer().getPluginManager().getPlugin("LiteBans") != null;
        // With no config, capture counts as disabled and the mode falls back to "auto". Whether
        // LiteBans is loaded is also passed to the resolver.
        SanctionCaptureMode mode =
                SanctionCaptureMode.resolve(
                        config != null && config.getSanctionCapture().isEnabled(),
                        config != null ? config.getSanctionCapture().getMode() : "auto",
                        litebansPresent);
        switch (mode) {
            case COMMANDS -> {
                getServer().getPluginManager().registerEvents(commandListener, this);
                getLogger().info("Sanction capture: watching punishment commands.");
            }
            case LITEBANS -> registerLiteBansSanctionListener();
            case NONE -> {
                getLogger().fine("Sanction capture disabled.");
            }
        }
    }

    /**
     * The field is set only after register succeeds, so onDisable only unregisters a listener that
     * was actually registered. Catching Throwable keeps a failed registration from aborting
     * startup.
     */
    private void registerLiteBansSanctionListener() {
        try {
            LiteBansSanctionListener listener = new LiteBansSanctionListener(this);
            listener.register();
            this.liteBansSanctionListener = listener;
            getLogger().info("Sanction capture: registered with LiteBans API.");
        } catch (Throwable t) {
            getLogger().warning("Failed to register LiteBans sanction listener: " + t.getMessage());
        }
    }

    private void logConfigurationStatus() {
        // Safe to dereference here only because onEnable calls reloadPluginState first.
        if (pluginConfig.isConfigured()) {
            getLogger().info("DalvaTix is configured and ready.");
            return;
        }

        getLogger().warning("DalvaTix setup is incomplete.");
        getLogger().warning("Add your API key and community code to plugins/DalvaTix/config.yml");
        getLogger().warning("Then restart the server or run /rt reload");
    }

    /**
     * Only two keys change the config, allowed_categories and rate_limit_override. Their string
     * values are passed through unparsed. auto_priority and welcome_message are only logged, and
     * any other key is ignored.
     */
    private void applyServerSettings(PluginConfig config, Map<String, String> settings) {
        if (settings.containsKey("allowed_categories")) {
            config.overrideAllowedCategories(settings.get("allowed_categories"));
        }
        if (settings.containsKey("rate_limit_override")) {
            config.overrideCooldownSeconds(settings.get("rate_limit_override"));
        }
        if (settings.containsKey("auto_priority")) {
            getLogger().info("[ServerSettings] Auto-priority: " + settings.get("auto_priority"));
        }
        if (settings.containsKey("welcome_message")) {
            getLogger().info("[ServerSettings] Welcome message configured");
        }
    }

    public ServerSettingsService getServerSettingsService() { return serverSettingsService; }

    public PluginConfig getPluginConfig() {
        return pluginConfig;
    }

    public ReportService getReportService() {
        return reportService;
    }

    public OutboxRepository getOutboxRepository() {
        return outboxRepository;
    }

    public LocalNotesRepository getLocalNotesRepository() { return localNotesRepository; }
    public LocalArchiveRepository getLocalArchiveRepository() { return localArchiveRepository; }
    public HealthCheckService getHealthCheckService() { return healthCheckService; }
    public PolicyEngine getPolicyEngine() { return policyEngine; }
    public OutboxSyncWorker getOutboxSyncWorker() { return outboxSyncWorker; }
    public RtApiClient getApiClient() { return apiClient; }
    public CategoryService getCategoryService() { return categoryService; }
    public ReportsApiClient getReportsApiClient() { return reportsApiClient; }
    public OffenderApiClient getOffenderApiClient() { return offenderApiClient; }
    public TrustScoreApiClient getTrustScoreApiClient() { return trustScoreApiClient; }
    public StatsApiClient getStatsApiClient() { return statsApiClient; }
    public SanctionOutboxRepository getSanctionOutboxRepository() { return sanctionOutboxRepository; }
    public SanctionSyncWorker getSanctionSyncWorker() { return sanctionSyncWorker; }
    public AuditLogger getAuditLogger() { return auditLogger; }
    public StaffReportsListener getStaffReportsListener() { return staffReportsListener; }
    public boolean isSqliteHealthy() { return sqliteHealthy; }
    public SetupService getSetupService() { return setupService; }
    public ReportSessionManager getReportSessionManager() { return reportSessionManager; }

    /**
     * Double-checked locking on the volatile field. After any reload this returns that reload's
     * client at once. It only creates a client when the field is still null, and the next reload
     * replaces that client.
     */
    public OkHttpClient getSharedHttpClient() {
        OkHttpClient client = sharedHttpClient;
        if (client != null) return client;
        synchronized (this) {
            if (sharedHttpClient == null) {
                sharedHttpClient = new OkHttpClient();
            }
            return sharedHttpClient;
        }
    }

    /**
     * Logs at FINE level, so these messages only show up when the plugin logger's level is lowered
     * to FINE or below.
     */
    public void logDebug(String message, Throwable throwable) {
        getLogger().log(Level.FINE, message, throwable);
    }
}
