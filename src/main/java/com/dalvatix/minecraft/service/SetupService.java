/*
 * Runs the setup command and turns its arguments into one of three credential flows. routeSetup
 * classifies the arguments. handleSetup first strips a trailing --force, then refuses
 * credential-writing routes on an already configured server unless forced, then dispatches. The
 * three flows are a single poll of a typed claim code, a player-only request that starts a
 * repeating poll task, and a posted setup token. Each flow does its HTTP call on an async
 * scheduler thread and hops back to the main thread to write api.api_key, community.code and an
 * optional server.id, save and reload. activationPollingTasks holds the poll task per player UUID
 * and is shared by the start, cancel and shutdown methods.
 */
package com.dalvatix.minecraft.service;

import com.dalvatix.libs.gson.JsonElement;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.gson.JsonParser;
import com.dalvatix.libs.gson.JsonPrimitive;
import com.dalvatix.libs.gson.JsonSyntaxException;
import com.dalvatix.libs.okhttp3.MediaType;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.libs.okhttp3.Request;
import com.dalvatix.libs.okhttp3.RequestBody;
import com.dalvatix.libs.okhttp3.Response;
import com.dalvatix.minecraft.DalvaTixPlugin;
import com.dalvatix.minecraft.config.PluginConfig;
import com.dalvatix.minecraft.util.MessageUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Orchestrates all setup and activation flows for the DalvaTix plugin:
 * setup tokens, device activation, and device claim.
 * <p>
 * Route resolution is pure: {@link #routeSetup} maps command input to a
 * {@link SetupRoute} without side effects.
 * The route switch in {@link #handleSetup} is the single entry point for
 * all setup commands.
 */
public final class SetupService {

    /**
     * routeSetup uses this prefix to tell a setup token from a device claim code, and
     * activateSetupToken masks the same prefix in error text. The startsWith check is
     * case-sensitive, so "RTSETUP_x" routes as a claim code.
     */
    public static final String SETUP_TOKEN_PREFIX = "rtsetup_";

    /** Maximum number of poll attempts before expiry (~10 minutes at 100-tick intervals). */
    private static final int MAX_POLL_ATTEMPTS = 120;

    /** Poll interval in server ticks (100 ticks = 5 seconds). */
    private static final long POLL_INTERVAL_TICKS = 100L;

    /** Pattern for validating device claim codes: 4-16 uppercase alphanumeric characters. */
    private static final Pattern DEVICE_CODE_PATTERN = Pattern.compile("^[A-Z0-9]{4,16}$");

    /**
     * Pure routing of setup command arguments to a route category.
     * No I/O, no side effects — pure function of input.
     *
     * @param isPlayer whether the sender is a player (vs console)
     * @param args     the command arguments (should be stripped of --force already)
     * @return the resolved route
     */
    public static SetupRoute routeSetup(boolean isPlayer, String[] args) {
        // The order of checks matters. "cancel" is tested first, and case-insensitively, because
        // "CANCEL" would otherwise match the claim-code format. The token prefix is tested before
        // the generic two-argument case. So ["setup","cancel"] gives CANCEL,
        // ["setup","rtsetup_ab"] gives TOKEN and ["setup","AB12"] gives DEVICE_CLAIM.
        if (args.length == 2 && "cancel".equalsIgnoreCase(args[1])) {
            return SetupRoute.CANCEL;
        }
        if (args.length == 2 && args[1].startsWith(SETUP_TOKEN_PREFIX)) {
            return SetupRoute.TOKEN;
        }
        // Any other second argument becomes a claim, even a malformed one; claimDevice checks the
        // format later and reports it.
        if (args.length == 2) {
            return SetupRoute.DEVICE_CLAIM;
        }
        // Length 1 means args holds only "setup". Lengths 0 and 3 or more fall through to USAGE,
        // because a trailing --force has already been removed by the caller.
        if (args.length == 1) {
            return isPlayer ? SetupRoute.DEVICE_REQUEST : SetupRoute.CONSOLE_NEEDS_ARG;
        }
        return SetupRoute.USAGE;
    }

    /**
     * Only stores the plugin; no tasks or HTTP calls start until a setup route runs.
     */
    public SetupService(DalvaTixPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Source of the config, the shared HTTP client, the logger and the scheduler owner for every
     * task this service starts.
     */
    private final DalvaTixPlugin plugin;
    /** Tracks repeating poll tasks for device activation, keyed by player UUID. */
    private final Map<UUID, BukkitTask> activationPollingTasks = new ConcurrentHashMap<>();

    /**
     * Returns the field itself, so any change a caller makes affects the same entries that
     * startActivationPolling and cancelActivationPolling read.
     */
    public Map<UUID, BukkitTask> getActivationPollingTasks() { return activationPollingTasks; }

    /**
     * Resolved setup route category. Used by {@link #routeSetup} and the route switch.
     */
    public enum SetupRoute {
        /**
         * Here "no args" means the array holds only "setup"; routeSetup picks this for a player
         * and CONSOLE_NEEDS_ARG for the console.
         */
        DEVICE_REQUEST,    /* Player: /rt setup (no args) → device activation */
        DEVICE_CLAIM,      /* Any: /rt setup CODE → claim */
        TOKEN,             /* Any: /rt setup rtsetup_xxx → token activation */
        CANCEL,            /* Any: /rt setup cancel → cancel polling */
        CONSOLE_NEEDS_ARG, /* Console: /rt setup (no args) → error */
        USAGE              /* Fallback */
    }

    /**
     * Returns true when the given code matches the canonical device claim format:
     * 4-16 uppercase alphanumeric characters.
     *
     * @param code the code to validate (null-safe)
     * @return true if the code matches the expected format
     */
    public static boolean isValidDeviceCode(String code) {
        // A null code returns false without touching the pattern. The pattern is anchored and
        // uppercase-only, so "AB12" passes while "ab12", the three-character "ABC" and any
        // 17-character code fail.
        return code != null && DEVICE_CODE_PATTERN.matcher(code).matches();
    }

    /**
     * Main entry point for all setup command routes. Resolves the route,
     * validates, and delegates to the appropriate handler method.
     *
     * @param sender the command sender (player or console)
     * @param args   the command arguments including "setup" at index 0
     * @return true if the command was handled (always true)
     */
    public boolean handleSetup(CommandSender sender, String[] args) {
        // Config and prefix are read once, so every message in this call uses the same prefix even
        // if a flow later reloads plugin state.
        PluginConfig config = plugin.getPluginConfig();
        String prefix = config.getMessages().getPrefix();

        /* Parse --force flag: strip it before routing */
        boolean force = false;
        String[] setupArgs = args;
        // Only the last argument is inspected, and only when there are at least two.
        // ["setup","AB12","--force"] becomes ["setup","AB12"], and ["setup","--force"] becomes
        // ["setup"], which then routes as a device request. The copy leaves the caller's array
        // unchanged.
        if (args.length >= 2 && "--force".equalsIgnoreCase(args[args.length - 1])) {
            force = true;
            setupArgs = Arrays.copyOf(args, args.length - 1);
        }

        /* Guard: re-run — if already configured and not forcing, stop.
         * Exempt credential-free routes (cancel, usage, console-needs-arg)
         * since they don't overwrite credentials and should keep working
         * regardless of existing config state. */
        SetupRoute preroute = routeSetup(sender instanceof Player, setupArgs);
        // Only DEVICE_REQUEST, DEVICE_CLAIM and TOKEN reach the configured check; on an
        // unconfigured server they pass without --force.
        if (preroute != SetupRoute.CANCEL
                && preroute != SetupRoute.USAGE
                && preroute != SetupRoute.CONSOLE_NEEDS_ARG
                && config.isConfigured() && !force) {
            sender.sendMessage(MessageUtil.prefixed(prefix,
                    "&eThis server is already configured. Re-running /rt setup rotates credentials."));
            sender.sendMessage(MessageUtil.prefixed(prefix,
                    "&7To proceed and replace the current API key, run:"));
            // Echoes the user's own second argument so the suggested command repeats it with
            // --force, for example "/rt setup AB12 --force"; with no code it prints "/rt setup
            // --force".
            sender.sendMessage(MessageUtil.prefixed(prefix,
                    "&f  /rt setup" + (setupArgs.length >= 2 ? " " + setupArgs[1] : "") + " --force"));
            // The refusal is written to the audit log with the CONFIG_RELOADED type, a zero and a
            // null, and the sender's name in the text.
            AuditBridge.log(new AuditEvent(AuditEventType.CONFIG_RELOADED, 0, null, "Credential rotation refused (use --force) by " + sender.getName()));
            return true;
        }

        /* Privileged operation log: credential rotation requires explicit intent */
        if (force && config.isConfigured()) {
            // This runs whenever --force is present on a configured server, before dispatch;
            // forcing on an unconfigured server logs nothing here.
            AuditBridge.log(new AuditEvent(AuditEventType.CONFIG_RELOADED, 0, null, "CREDENTIALS_ROTATION initiated by " + sender.getName() + " (--force)"));
            plugin.getLogger().warning("[DalvaTix] Credential rotation initiated by " + sender.getName() + " via /rt setup --force.");
        }

        // Switches on the route computed before the guard, so dispatch and the guard always agree
        // on the route.
        switch (preroute) {
            case DEVICE_REQUEST:
                return requestDeviceActivation(sender);

            case DEVICE_CLAIM:
                // setupArgs[1] exists here because routeSetup returns DEVICE_CLAIM and TOKEN only
                // for arrays of length 2.
                return claimDevice(sender, setupArgs[1]);

            case TOKEN:
                return activateSetupToken(sender, setupArgs[1]);

            case CANCEL:
                // A player's cancel removes and stops any stored poll task; the confirmation is
                // sent even when no task was stored.
                if (sender instanceof Player player) {
                    cancelActivationPolling(player);
                    sender.sendMessage(MessageUtil.prefixed(prefix, "&eActivation cancelled."));
                } else {
                    sender.sendMessage(MessageUtil.prefixed(prefix, "&eNothing to cancel from console."));
                }
                return true;

            case CONSOLE_NEEDS_ARG:
                sender.sendMessage(MessageUtil.prefixed(prefix,
                        "&cConsole activation requires an activation code."));
                sender.sendMessage(MessageUtil.prefixed(prefix,
                        "&7Visit &factivation-portal.example/activate &7to obtain a code, then run:"));
                sender.sendMessage(MessageUtil.prefixed(prefix,
                        "&f  /rt setup <code>"));
                sender.sendMessage(MessageUtil.prefixed(prefix,
                        "&7Or use a setup token: &f/rt setup rtsetup_xxxxxxx"));
                return true;

            // Every enum constant has its own case, so default only pairs with USAGE to end the
            // switch.
            case USAGE:
            default:
                sender.sendMessage(MessageUtil.prefixed(prefix,
                        "&cUsage: /rt setup &7(player), &f/rt setup <code> &7(any), or &f/rt setup <token>"));
                return true;
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Device Claim
    // ─────────────────────────────────────────────────────────────────

    /**
     * Polls the backend for a pre-issued device activation code.
     * The server admin claims the code on the activation page, then runs
     * /rt setup CODE to retrieve and persist the API key automatically.
     */
    private boolean claimDevice(CommandSender sender, String code) {
        PluginConfig config = plugin.getPluginConfig();
        String prefix = config.getMessages().getPrefix();

        // The format is checked before any network call, so a lowercase or over-long code fails at
        // once with no request sent.
        if (!isValidDeviceCode(code)) {
            sender.sendMessage(MessageUtil.prefixed(prefix,
                    "&cInvalid activation code format. Codes are 4-16 uppercase alphanumeric characters."));
            return true;
        }

        String baseUrl = config.getBaseUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            // An empty or missing configured base URL falls back to the built-in host, just as
            // requestDeviceActivation does.
            baseUrl = "https://activation-portal.example";
        }
        String pollUrl = baseUrl.replaceAll("/$", "") + "/wp-json/rt/v1/activate/poll/" + code;

        sender.sendMessage(MessageUtil.prefixed(prefix,
                "&ePolling activation code &f" + code + "&e..."));

        // The HTTP call runs off the main thread. The method returns at once, and every result
        // reaches the sender later through sendOnMain or runTask.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                OkHttpClient client = plugin.getSharedHttpClient();

                Request request = new Request.Builder()
                        .url(pollUrl)
                        .get()
                        .build();

                // try-with-resources closes the response on every path, including the early
                // returns inside.
                try (Response response = client.newCall(request).execute()) {
                    // The body is read in full before the status check; an absent body becomes an
                    // empty string, which parseJsonObjectOrThrow rejects with an IOException.
                    String responseBody = response.body() != null ? response.body().string() : "";

                    // A non-2xx status is reported with its code only; the body is not parsed on
                    // this path.
                    if (!response.isSuccessful()) {
                        sendOnMain(sender, prefix, "&cPoll failed (HTTP " + response.code() + "). Verify the code and try again.");
                        return;
                    }

                    JsonObject json = parseJsonObjectOrThrow(responseBody, "device claim poll");
                    // A missing status counts as "pending", so an empty object {} gives the "not
                    // yet claimed" message.
                    String status = json.has("status") ? json.get("status").getAsString() : "pending";

                    // This flow polls exactly once. Unlike startActivationPolling, a pending code
                    // is not retried; the user has to run the command again.
                    switch (status) {
                        case "pending":
                            sendOnMain(sender, prefix,
                                    "&eCode not yet claimed. Visit &factivation-portal.example/activate &eand enter &f" + code + "&e, then re-run &f/rt setup " + code + "&e.");
                            break;

                        case "expired":
                            sendOnMain(sender, prefix, "&cActivation code expired. Request a new code and try again.");
                            break;

                        case "claimed":
                            // An absent key and an explicit JSON null both become Java null, so
                            // either counts as missing below.
                            String apiKey = json.has("api_key") && !json.get("api_key").isJsonNull()
                                    ? json.get("api_key").getAsString() : null;
                            String communityCode = json.has("community_code") && !json.get("community_code").isJsonNull()
                                    ? json.get("community_code").getAsString() : null;
                            String serverId = json.has("server_id") && !json.get("server_id").isJsonNull()
                                    ? json.get("server_id").getAsString() : null;

                            // server_id is optional, while api_key and community_code are both
                            // required before any config write.
                            if (apiKey == null || communityCode == null) {
                                sendOnMain(sender, prefix, "&cActivation claimed but credentials missing from response. Contact support.");
                                break;
                            }

                            // Config writes are moved back to the main thread. They are set first,
                            // then saved, then reloadPluginState applies them. The audit event is
                            // logged only when an audit logger exists.
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                plugin.getConfig().set("api.api_key", apiKey);
                                plugin.getConfig().set("community.code", communityCode);
                                if (serverId != null) {
                                    plugin.getConfig().set("server.id", serverId);
                                }
                                plugin.saveConfig();
                                plugin.reloadPluginState();
                                sender.sendMessage(MessageUtil.prefixed(prefix,
                                        "&a&lSetup complete! &fServer connected to DalvaTix."));
                                if (plugin.getAuditLogger() != null) {
                                    plugin.getAuditLogger().log(new AuditEvent(AuditEventType.SETUP_COMPLETED, 0, null, "Setup via device claim by " + sender.getName()));
                                }
                            });
                            break;

                        default:
                            sendOnMain(sender, prefix, "&cUnknown activation status: " + status);
                            break;
                    }
                }
            } catch (Exception e) {
                // This catches everything from the call and from parsing, including the
                // IOException from parseJsonObjectOrThrow, logs it and echoes the same message to
                // the sender.
                plugin.getLogger().warning("Device claim poll failed: " + e.getMessage());
                sendOnMain(sender, prefix, "&cPoll request failed: " + e.getMessage());
            }
        });

        return true;
    }

    // ─────────────────────────────────────────────────────────────────
    // Device Activation
    // ─────────────────────────────────────────────────────────────────

    /**
     * Initiates a device-activation flow: requests a one-time activation code from the
     * backend, displays it to the player, and begins polling every 5 seconds
     * for up to 10 minutes (120 polls). Polling is cancelable via /rt setup cancel.
     * <p>
     * Console sessions must use /rt setup CODE instead — this path only supports players.
     */
    private boolean requestDeviceActivation(CommandSender sender) {
        PluginConfig config = plugin.getPluginConfig();

        // The pattern variable player is captured later by the main-thread lambda that shows the
        // code and starts polling.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtil.prefixed(
                    config.getMessages().getPrefix(),
                    "&cDevice activation must be run by a player."));
            return true;
        }

        // A map entry exists only after a code has come back and polling has started, so a request
        // still in flight is not caught by this check.
        if (activationPollingTasks.containsKey(player.getUniqueId())) {
            sender.sendMessage(MessageUtil.prefixed(
                    config.getMessages().getPrefix(),
                    "&cActivation already in progress. Use /rt setup cancel to abort."));
            return true;
        }

        String baseUrl = config.getBaseUrl();
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://activation-portal.example";
        }
        // baseUrl is reassigned above, so it cannot be captured by the lambda; both activateUrl
        // and finalBaseUrl are effectively final copies for that reason.
        final String activateUrl = baseUrl.replaceAll("/$", "") + "/wp-json/rt/v1/activate/request";

        sender.sendMessage(MessageUtil.prefixed(
                config.getMessages().getPrefix(),
                "&eRequesting activation code..."));

        final String finalBaseUrl = baseUrl;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                OkHttpClient client = plugin.getSharedHttpClient();

                // The request body is an empty JSON object {}; the backend's reply is expected to
                // carry the code.
                Request request = new Request.Builder()
                        .url(activateUrl)
                        .post(RequestBody.create("{}", MediaType.get("application/json; charset=utf-8")))
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";

                    // If the error body parses and has a message field, that text replaces the
                    // default HTTP status text; any parse failure is swallowed so the status text
                    // is kept.
                    if (!response.isSuccessful()) {
                        String errorMsg = "Failed to request code (HTTP " + response.code() + ")";
                        try {
                            JsonObject errorJson = parseJsonObjectOrThrow(responseBody, "activation request error");
                            if (errorJson.has("message")) {
                                errorMsg = errorJson.get("message").getAsString();
                            }
                        } catch (Exception ignored) {}
                        sendOnMain(sender, config.getMessages().getPrefix(), "&c" + errorMsg);
                        return;
                    }

                    JsonObject json = parseJsonObjectOrThrow(responseBody, "activation request");
                    // A reply without a code field stops the flow with an error, and no polling
                    // task is created.
                    String code = json.has("code") ? json.get("code").getAsString() : null;

                    if (code == null) {
                        sendOnMain(sender, config.getMessages().getPrefix(),
                                "&cFailed to get activation code from server.");
                        return;
                    }

                    // Showing the code and starting the poll both happen on the main thread, so
                    // the task is stored in the map from there.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        player.sendMessage(MessageUtil.colorize(""));
                        player.sendMessage(MessageUtil.colorize("&a&m                                        "));
                        player.sendMessage(MessageUtil.colorize(""));
                        player.sendMessage(MessageUtil.colorize("  &fVisit: &b&nactivation-portal.example/activate"));
                        player.sendMessage(MessageUtil.colorize("  &fEnter code: &e&l" + code));
                        player.sendMessage(MessageUtil.colorize("  &7Waiting for activation..."));
                        player.sendMessage(MessageUtil.colorize(""));
                        player.sendMessage(MessageUtil.colorize("&a&m                                        "));
                        player.sendMessage(MessageUtil.colorize(""));

                        startActivationPolling(player, code, finalBaseUrl);
                    });
                }
            } catch (IOException e) {
                // An IOException's own message, including one from parseJsonObjectOrThrow, is
                // shown to the player as-is.
                plugin.getLogger().warning("Device activation request failed: " + e.getMessage());
                sendOnMain(sender, config.getMessages().getPrefix(), "&c" + e.getMessage());
            } catch (Exception e) {
                // Any other exception is logged, but the player sees only a generic message.
                plugin.getLogger().warning("Device activation request failed: " + e.getMessage());
                sendOnMain(sender, config.getMessages().getPrefix(),
                        "&cFailed to request activation code. Check server logs.");
            }
        });

        return true;
    }

    public void startActivationPolling(Player player, String code, String baseUrl) {
        // The same trailing-slash trim as claimDevice; the code comes from the backend reply and
        // is appended as received.
        String pollUrl = baseUrl.replaceAll("/$", "") + "/wp-json/rt/v1/activate/poll/" + code;
        // A single-element array lets the lambda increment a counter it captures, which a plain
        // local int would not allow.
        final int[] pollCount = {0};

        // The first run waits one interval and later runs follow every 100 ticks, all off the main
        // thread.
        BukkitTask task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // The counter grows on every run, including runs that fail or see "pending". So run
            // 121 is the first to expire: 120 runs times 5 seconds is 10 minutes.
            pollCount[0]++;

            // A player who logged off has their entry removed and the task stopped, with no
            // message sent.
            if (!player.isOnline()) {
                cancelActivationPolling(player);
                return;
            }

            // Expiry by count cancels the task and tells the player on the main thread.
            if (pollCount[0] > MAX_POLL_ATTEMPTS) {
                cancelActivationPolling(player);
                sendOnMain(player, plugin.getPluginConfig().getMessages().getPrefix(),
                        "&cActivation code expired. Run &e/rt setup &cagain.");
                return;
            }

            try {
                OkHttpClient client = plugin.getSharedHttpClient();

                Request request = new Request.Builder()
                        .url(pollUrl)
                        .get()
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";

                    // A non-2xx reply is skipped without a message; the next tick tries again, and
                    // the counter still moves toward the cap.
                    if (!response.isSuccessful()) {
                        return;
                    }

                    JsonObject json = parseJsonObjectOrThrow(responseBody, "activation polling");
                    String status = json.has("status") ? json.get("status").getAsString() : "pending";

                    // A missing status also counts as pending here, so polling simply waits for
                    // the next tick.
                    if ("pending".equals(status)) {
                        return;
                    }

                    // A backend-reported expiry stops polling at once, before the count cap is
                    // reached.
                    if ("expired".equals(status)) {
                        cancelActivationPolling(player);
                        sendOnMain(player, plugin.getPluginConfig().getMessages().getPrefix(),
                                "&cActivation code expired. Run &e/rt setup &cagain.");
                        return;
                    }

                    // Unlike claimDevice, which reports an unknown status, an unknown status here
                    // is ignored and polling continues.
                    if (!"claimed".equals(status)) {
                        return;
                    }

                    // The task is cancelled before the credentials are read, so a claimed code
                    // stops polling even if the reply lacks credentials; the current run still
                    // finishes.
                    cancelActivationPolling(player);

                    String apiKey = json.has("api_key") && !json.get("api_key").isJsonNull()
                            ? json.get("api_key").getAsString() : null;
                    String communityCode = json.has("community_code") && !json.get("community_code").isJsonNull()
                            ? json.get("community_code").getAsString() : null;
                    String serverId = json.has("server_id") && !json.get("server_id").isJsonNull()
                            ? json.get("server_id").getAsString() : null;

                    // Same rule as the claim flow: api_key and community_code are required, and
                    // server_id is optional.
                    if (apiKey == null || communityCode == null) {
                        sendOnMain(player, plugin.getPluginConfig().getMessages().getPrefix(),
                                "&cActivation succeeded but credentials not returned. Try polling again or run /rt setup.");
                        return;
                    }

                    // The write order is set, save, then reload. The connection test runs only
                    // after the reload, so it reads the new key and base URL.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        plugin.getConfig().set("api.api_key", apiKey);
                        plugin.getConfig().set("community.code", communityCode);
                        if (serverId != null) {
                            plugin.getConfig().set("server.id", serverId);
                        }
                        plugin.saveConfig();
                        plugin.reloadPluginState();

                        player.sendMessage(MessageUtil.prefixed(plugin.getPluginConfig().getMessages().getPrefix(),
                                "&a&lSetup complete! &fYour server is now connected to DalvaTix."));
                        if (plugin.getAuditLogger() != null) {
                            plugin.getAuditLogger().log(new AuditEvent(AuditEventType.SETUP_COMPLETED, 0, null, "Setup via device activation by " + player.getName()));
                        }

                        runPostConfigConnectionTest(player);
                    });
                }

            } catch (Exception e) {
                // Errors are logged at fine level only and never stop the task; the next tick
                // retries, and the count cap still ends it.
                plugin.getLogger().fine("Activation poll error: " + e.getMessage());
            }
        }, POLL_INTERVAL_TICKS, POLL_INTERVAL_TICKS);

        // The first run is delayed by one interval, so this entry is stored before the task can
        // run and cancel itself. That lets cancelActivationPolling inside the task find and remove
        // it. A task still stored for this player, from a second /rt setup typed before the first
        // code arrived, is cancelled so that only the newest code polls.
        BukkitTask previous = activationPollingTasks.put(player.getUniqueId(), task);
        if (previous != null) {
            previous.cancel();
        }
    }

    /**
     * Removing first and then cancelling means a second call, or a call when no task is stored,
     * finds null and does nothing.
     */
    public void cancelActivationPolling(Player player) {
        BukkitTask task = activationPollingTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Cancels all device activation polling tasks so none keep running
     * after the service is shut down.
     */
    public void shutdown() {
        // Each cancel is wrapped separately, so one failure is logged and the loop still cancels
        // the remaining tasks.
        for (BukkitTask t : activationPollingTasks.values()) {
            try { t.cancel(); } catch (Exception ex) {
                plugin.getLogger().fine("Failed to cancel activation polling task during shutdown: " + ex.getMessage());
            }
        }
        // The map is cleared only after every task has been asked to cancel, so a later request
        // for any player starts fresh.
        activationPollingTasks.clear();
    }

    // ─────────────────────────────────────────────────────────────────
    // Setup Token
    // ─────────────────────────────────────────────────────────────────

    /**
     * Activates a one-time setup token.
     * The token is posted as JSON to the backend and the response contains
     * the API key and community code.
     *
     * @param sender command sender (player or console)
     * @param token  token that starts with "rtsetup_"
     */
    private boolean activateSetupToken(CommandSender sender, String token) {
        // The config read here is captured by the async lambda; the later success message reads
        // the prefix again after reload.
        PluginConfig config = plugin.getPluginConfig();
        sender.sendMessage(MessageUtil.prefixed(
                config.getMessages().getPrefix(),
                "&eActivating setup token..."));

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String url = config.getBaseUrl().replaceAll("/$", "") + "/wp-json/rt/v1/setup/activate";
                JsonObject body = new JsonObject();
                // The token travels in the JSON body, built by addProperty, rather than in the
                // URL.
                body.addProperty("token", token);

                OkHttpClient client = plugin.getSharedHttpClient();

                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    String responseBody = response.body() != null ? response.body().string() : "";

                    // On success both required fields must be present before any config write; on
                    // failure the error branch below runs.
                    if (response.isSuccessful()) {
                        JsonObject json = parseJsonObjectOrThrow(responseBody, "setup token activation");
                        String apiKey = json.has("api_key") ? json.get("api_key").getAsString() : null;
                        String communityCode = json.has("community_code")
                                ? json.get("community_code").getAsString() : null;
                        String serverId = json.has("server_id") && !json.get("server_id").isJsonNull()
                                ? json.get("server_id").getAsString() : null;

                        if (apiKey == null || communityCode == null) {
                            sendOnMain(sender, config.getMessages().getPrefix(),
                                    "&cSetup response missing api_key or community_code.");
                            return;
                        }

                        // Same main-thread sequence as the device flows: set, save, reload,
                        // report, audit when a logger exists, then test the connection.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            plugin.getConfig().set("api.api_key", apiKey);
                            plugin.getConfig().set("community.code", communityCode);
                            if (serverId != null) {
                                plugin.getConfig().set("server.id", serverId);
                            }
                            plugin.saveConfig();
                            plugin.reloadPluginState();
                            sender.sendMessage(MessageUtil.prefixed(plugin.getPluginConfig().getMessages().getPrefix(),
                                    "&aSetup complete! API key and community code configured."));
                            if (plugin.getAuditLogger() != null) {
                                plugin.getAuditLogger().log(new AuditEvent(AuditEventType.SETUP_COMPLETED, 0, null, "Setup via token"));
                            }
                            runPostConfigConnectionTest(sender);
                        });
                    } else {
                        // As in requestDeviceActivation, a parseable message field replaces the
                        // HTTP status text, and parse errors are ignored.
                        String errorMsg = "Setup failed (HTTP " + response.code() + ")";
                        try {
                            JsonObject errorJson = parseJsonObjectOrThrow(responseBody, "setup token activation error");
                            if (errorJson.has("message")) {
                                errorMsg = errorJson.get("message").getAsString();
                            }
                        } catch (Exception ignored) {}
                        sendOnMain(sender, config.getMessages().getPrefix(),
                                "&c" + errorMsg);
                    }
                }
            } catch (IOException e) {
                // Anything that looks like a token is masked before logging or display: "bad
                // rtsetup_ab12" becomes "bad rtsetup_***", where \w+ covers letters, digits and
                // underscores. A null message becomes "unknown error".
                String safeMsg = e.getMessage() != null
                        ? e.getMessage().replaceAll("rtsetup_\\w+", "rtsetup_***")
                        : "unknown error";
                plugin.getLogger().warning("Setup activation failed: " + safeMsg);
                sendOnMain(sender, config.getMessages().getPrefix(),
                        "&c" + safeMsg);
            } catch (Exception e) {
                // Other exceptions are masked the same way in the log, but the sender gets only a
                // generic message.
                String safeMsg = e.getMessage() != null
                        ? e.getMessage().replaceAll("rtsetup_\\w+", "rtsetup_***")
                        : "unknown error";
                plugin.getLogger().warning("Setup activation failed: " + safeMsg);
                sendOnMain(sender, config.getMessages().getPrefix(),
                        "&cSetup activation failed. Check server logs.");
            }
        });

        return true;
    }

    /**
     * Runs after a token or device-activation setup and tests the newly saved credentials with
     * ConnectionTester.
     */
    public void runPostConfigConnectionTest(CommandSender sender) {
        PluginConfig config = plugin.getPluginConfig();
        String prefix = config.getMessages().getPrefix();
        // If the reloaded config still reports itself unconfigured, no test runs and the sender
        // gets no message.
        if (!config.isConfigured()) {
            return;
        }
        // The test itself runs off the main thread; only the final message comes back through
        // sendOnMain.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            OkHttpClient httpClient = plugin.getSharedHttpClient();
            ConnectionTester tester =
                    new ConnectionTester(config.getBaseUrl(), config.getApiKey(), httpClient);
            ConnectionTestResult result = tester.testConnection();
            String msg;
            // Three outcomes: reachable and authenticated shows the latency in ms, reachable only
            // reports an auth failure, and anything else reports a connection failure with the
            // result's message.
            if (result.reachable() && result.authenticated()) {
                msg = "&aConnected and authenticated (" + result.latencyMs() + "ms)";
            } else if (result.reachable()) {
                msg = "&eSaved but auth failed: " + result.message();
            } else {
                msg = "&cSaved but connection failed: " + result.message();
            }
            sendOnMain(sender, prefix, msg);
        });
    }

    // ─────────────────────────────────────────────────────────────────
    // Shared Helpers
    // ─────────────────────────────────────────────────────────────────

    private void sendOnMain(CommandSender sender, String prefix, String message) {
        // Async tasks reach the sender only through this helper, which schedules sendMessage on
        // the main thread with the given prefix.
        Bukkit.getScheduler().runTask(plugin, () ->
                sender.sendMessage(MessageUtil.prefixed(prefix, message)));
    }

    /**
     * Defensively parses a JSON response body and returns a JsonObject.
     * Throws {@link IOException} on null, invalid JSON, or non-object responses
     * so that callers receive a clean error path instead of a raw GSON exception.
     *
     * @param responseBody the JSON string returned by the HTTP call (may be null)
     * @param context      a short label for error messages (e.g. "device claim poll")
     * @return the parsed JsonObject
     * @throws IOException if the body is null, not valid JSON, or not a JSON object
     */
    static JsonObject parseJsonObjectOrThrow(String responseBody, String context) throws IOException {
        JsonElement parsed;
        try {
            // A null body is parsed as an empty string, so null and empty input follow the same
            // path to the shape check below.
            parsed = JsonParser.parseString(responseBody == null ? "" : responseBody);
        } catch (JsonSyntaxException e) {
            // The context label goes first in the message, as in "device claim poll: invalid JSON
            // response (...)", and the original exception is kept as the cause.
            throw new IOException(context + ": invalid JSON response (" + e.getMessage() + ")", e);
        }
        // Anything other than an object is rejected. For example, the body "[1]" under context
        // "activation polling" throws "activation polling: expected JSON object but got array".
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IOException(context + ": expected JSON object but got " + resolveShape(parsed));
        }
        return parsed.getAsJsonObject();
    }

    /**
     * Names the JSON shape for the error message. Both a Java null and a JSON null give "null", a
     * primitive is named by its kind (so "42" gives "number"), and any other shape gives
     * "unknown".
     */
    private static String resolveShape(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "null";
        }
        if (element.isJsonArray()) {
            return "array";
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return "boolean";
            }
            if (primitive.isNumber()) {
                return "number";
            }
            if (primitive.isString()) {
                return "string";
            }
        }
        return "unknown";
    }
}
