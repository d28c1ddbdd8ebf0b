/*
 * Reads the plugin's FileConfiguration once into fixed values that callers fetch through getters.
 * The constructor reads every key with a default and clamps every integer setting to a minimum. It
 * lowercases the category names and builds the nested SanctionCaptureConfig and Messages holders
 * from the same configuration. Only the allowed categories and the cooldown can change afterwards,
 * through the two override methods, which swap in new values instead of editing existing ones.
 * isConfigured and getConfigErrors apply the same connection checks, one as a yes/no answer and
 * one as readable messages.
 */
package com.dalvatix.minecraft.config;

import com.dalvatix.minecraft.gui.CategoryDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginConfig {

    /**
     * A code must be exactly "RT-" followed by six uppercase letters or digits. The stored value
     * is only trimmed, not uppercased, so "rt-abc123" or "RT-ABC12" fails both isConfigured and
     * getConfigErrors.
     */
    public static final Pattern COMMUNITY_CODE_PATTERN = Pattern.compile("^RT-[A-Z0-9]{6}$");
    /**
     * Required start of api.api_key, checked by isConfigured and getConfigErrors.
     */
    public static final String API_KEY_PREFIX = "rt_";

    private final String baseUrl;
    private final String reportPath;
    private final String apiKey;
    private final int timeoutSeconds;
    private final String communityCode;
    private final String serverId;
    private final boolean keepNamespacedAliases;
    /**
     * Volatile because overrideCooldownSeconds can replace it after construction, and a write must
     * be visible to threads that later call getCooldownSeconds.
     */
    private volatile int cooldownSeconds;
    private final boolean allowConsoleReports;
    private final boolean reportsEnabled;
    private final int maxEvidenceUrls;
    /**
     * Volatile for the same reason. overrideAllowedCategories builds a complete new unmodifiable
     * set before assigning it, so readers see either the old set or the new one.
     */
    private volatile Set<String> allowedCategories;
    private final List<CategoryDisplay> categoryDisplays;
    private final Messages messages;

    private final String sqlitePath;
    private final int syncIntervalSeconds;
    private final int syncMaxAttempts;
    private final int healthCheckIntervalSeconds;
    private final int healthCacheTtlSeconds;

    private final int duplicateWindowSeconds;
    private final int minPlaytimeMinutes;
    private final int bundleWindowSeconds;
    private final boolean blockSelfReports;
    private final boolean trustCheckEnabled;
    private final float trustThreshold;

    private final String kickCommand;
    private final String banCommand;

    private final String dashboardUrl;

    private final SanctionCaptureConfig sanctionCapture;

    /**
     * Every getString call passes a default, so the trim that follows has a string to work on when
     * a key is absent. The clamping works like this: api.timeout_seconds of 1 becomes 3, and
     * reports.cooldown_seconds of -5 becomes 0.
     */
    public PluginConfig(JavaPlugin plugin) {
        FileConfiguration config = plugin.getConfig();
        this.baseUrl = config.getString("api.base_url", "").trim();
        this.reportPath = config.getString("api.report_path", "/wp-json/rt/v1/report").trim();
        this.apiKey = config.getString("api.api_key", "").trim();
        this.timeoutSeconds = Math.max(3, config.getInt("api.timeout_seconds", 10));
        this.communityCode = config.getString("community.code", "").trim();
        this.serverId = config.getString("server.id", "").trim();
        this.keepNamespacedAliases = config.getBoolean("commands.keep_namespaced_aliases", true);
        this.cooldownSeconds = Math.max(0, config.getInt("reports.cooldown_seconds", 30));
        this.allowConsoleReports = config.getBoolean("reports.allow_console_reports", true);
        this.reportsEnabled = config.getBoolean("reports.enabled", true);
        // At least one evidence link can always be attached.
        this.maxEvidenceUrls = Math.max(1, config.getInt("reports.max_evidence_urls", 5));
        this.allowedCategories = normalizeCategories(config.getStringList("reports.allowed_categories"));
        this.categoryDisplays = loadCategoryDisplays(config);
        this.messages = new Messages(config);

        this.sqlitePath = config.getString("storage.sqlite_path", "plugins/DalvaTix/reports.db");
        this.syncIntervalSeconds = Math.max(5, config.getInt("sync.interval_seconds", 30));
        this.syncMaxAttempts = Math.max(1, config.getInt("sync.max_attempts", 5));
        this.healthCheckIntervalSeconds = Math.max(10, config.getInt("health.check_interval_seconds", 60));
        this.healthCacheTtlSeconds = Math.max(5, config.getInt("health.cache_ttl_seconds", 30));

        this.duplicateWindowSeconds = Math.max(0, config.getInt("policy.duplicate_window_seconds", 600));
        this.minPlaytimeMinutes = Math.max(0, config.getInt("policy.min_playtime_minutes", 30));
        this.bundleWindowSeconds = Math.max(0, config.getInt("policy.bundle_window_seconds", 900));
        this.blockSelfReports = config.getBoolean("policy.block_self_reports", true);
        this.trustCheckEnabled = config.getBoolean("policy.trust_check_enabled", false);
        // Unlike the integer settings, the threshold is read as a double, narrowed to float and
        // not clamped, so any value in the file passes through as written.
        this.trustThreshold = (float) config.getDouble("policy.trust_threshold", 0.2);

        // The {player} and {reason} tokens are kept as literal text; nothing in this class
        // substitutes them.
        this.kickCommand = config.getString("moderation.kick_command", "kick {player} {reason}").trim();
        this.banCommand = config.getString("moderation.ban_command", "ban {player} {reason}").trim();

        this.dashboardUrl = config.getString("web.dashboard_url", "").trim();

        this.sanctionCapture = new SanctionCaptureConfig(config);
    }

    /**
     * Null or empty input gives an empty set. Otherwise blank entries are dropped and each
     * remaining one is trimmed and lowercased in Locale.ROOT, so [" Cheating", "cheating", ""]
     * becomes {cheating}. With an empty set, isAllowedCategory returns false for every category.
     */
    private Set<String> normalizeCategories(List<String> categories) {
        if (categories == null || categories.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> normalized = new HashSet<>();
        for (String category : categories) {
            if (category != null && !category.isBlank()) {
                normalized.add(category.trim().toLowerCase(Locale.ROOT));
            }
        }
        return Collections.unmodifiableSet(normalized);
    }

    /**
     * Falls back to the six built-in categories when categories_display is missing or yields no
     * usable entry. Each child key is a slug, and children that are plain values rather than
     * sections are skipped. The label defaults to the slug and the description to an empty string.
     */
    private List<CategoryDisplay> loadCategoryDisplays(FileConfiguration config) {
        ConfigurationSection section = config.getConfigurationSection("categories_display");
        if (section == null) {
            return defaultCategoryDisplays();
        }

        List<CategoryDisplay> displays = new ArrayList<>();
        // Only direct children are read (getKeys(false)), and the list follows the order in which
        // the section returns them.
        for (String slug : section.getKeys(false)) {
            ConfigurationSection catSection = section.getConfigurationSection(slug);
            if (catSection == null) continue;

            String label = catSection.getString("label", slug);
            String description = catSection.getString("description", "");
            Material material;
            try {
                // The material name is uppercased before lookup, so "red_wool" resolves to
                // RED_WOOL. An unknown name makes valueOf throw, and the entry is kept with
                // WHITE_WOOL instead of being dropped.
                material = Material.valueOf(catSection.getString("material", "WHITE_WOOL").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                material = Material.WHITE_WOOL;
            }
            displays.add(new CategoryDisplay(slug, label, description, material));
        }
        return displays.isEmpty() ? defaultCategoryDisplays() : Collections.unmodifiableList(displays);
    }

    /**
     * Used both when the section is missing and when it yields nothing. List.of gives an immutable
     * list, matching the unmodifiable list built from the config.
     */
    private static List<CategoryDisplay> defaultCategoryDisplays() {
        return List.of(
            new CategoryDisplay("cheating", "Cheating / Hacking",
                "Using unauthorized mods or exploits for an unfair advantage", Material.RED_WOOL),
            new CategoryDisplay("harassment", "Harassment",
                "Bullying, hate speech, threats, or unwanted behavior", Material.ORANGE_WOOL),
            new CategoryDisplay("smurfing", "Smurfing",
                "Experienced player on an alt to stomp lower-skilled opponents", Material.YELLOW_WOOL),
            new CategoryDisplay("griefing", "Griefing",
                "Destroying builds, stealing, or ruining others' gameplay", Material.LIME_WOOL),
            new CategoryDisplay("exploitation", "Exploitation",
                "Abusing bugs, duplication glitches, or unintended mechanics", Material.PURPLE_WOOL),
            new CategoryDisplay("solicitation", "Solicitation",
                "Advertising, scamming, phishing, or soliciting personal info", Material.CYAN_WOOL)
        );
    }

    /**
     * True exactly when getConfigErrors would return an empty list, so the two methods must change
     * together. serverId, reportPath and dashboardUrl play no part in this check.
     */
    public boolean isConfigured() {
        return !baseUrl.isBlank()
            && !apiKey.isBlank()
            && apiKey.startsWith(API_KEY_PREFIX)
            && !communityCode.isBlank()
            && COMMUNITY_CODE_PATTERN.matcher(communityCode).matches();
    }

    /**
     * Adds one message per failing setting, in the order base URL, API key, community code. For
     * the key and the code, a blank value reports "not set" and skips the format check, so each
     * setting adds at most one message.
     */
    public List<String> getConfigErrors() {
        List<String> errors = new ArrayList<>();
        if (baseUrl.isBlank()) {
            errors.add("api.base_url is not set");
        }
        if (apiKey.isBlank()) {
            errors.add("api.api_key is not set");
        } else if (!apiKey.startsWith(API_KEY_PREFIX)) {
            errors.add("api.api_key must start with '" + API_KEY_PREFIX + "'");
        }
        if (communityCode.isBlank()) {
            errors.add("community.code is not set");
        } else if (!COMMUNITY_CODE_PATTERN.matcher(communityCode).matches()) {
            errors.add("community.code must match format RT-XXXXXX (e.g. RT-ABC123)");
        }
        return errors;
    }

    /**
     * The category must be non-null, since it is trimmed directly. It is normalized the same way
     * as the stored set, so " Griefing " matches an entry written as "griefing".
     */
    public boolean isAllowedCategory(String category) {
        return allowedCategories.contains(category.trim().toLowerCase(Locale.ROOT));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getReportPath() {
        return reportPath;
    }

    public String getApiKey() {
        return apiKey;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public String getCommunityCode() {
        return communityCode;
    }

    public String getServerId() {
        return serverId;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }

    public boolean isKeepNamespacedAliases() {
        return keepNamespacedAliases;
    }

    public boolean isAllowConsoleReports() {
        return allowConsoleReports;
    }

    public boolean isReportsEnabled() {
        return reportsEnabled;
    }

    public int getMaxEvidenceUrls() {
        return maxEvidenceUrls;
    }

    /**
     * Returns whichever unmodifiable set is current. A later override replaces the field, not this
     * set, so a caller holding the returned set keeps the old contents.
     */
    public Set<String> getAllowedCategories() {
        return allowedCategories;
    }

    public List<CategoryDisplay> getCategoryDisplays() {
        return categoryDisplays;
    }

    public Messages getMessages() {
        return messages;
    }

    public String getSqlitePath() {
        return sqlitePath;
    }

    public int getSyncIntervalSeconds() {
        return syncIntervalSeconds;
    }

    public int getSyncMaxAttempts() {
        return syncMaxAttempts;
    }

    public int getHealthCheckIntervalSeconds() {
        return healthCheckIntervalSeconds;
    }

    public int getHealthCacheTtlSeconds() {
        return healthCacheTtlSeconds;
    }

    public int getDuplicateWindowSeconds() {
        return duplicateWindowSeconds;
    }

    public int getMinPlaytimeMinutes() {
        return minPlaytimeMinutes;
    }

    public int getBundleWindowSeconds() {
        return bundleWindowSeconds;
    }

    public boolean isBlockSelfReports() {
        return blockSelfReports;
    }

    public boolean isTrustCheckEnabled() {
        return trustCheckEnabled;
    }

    public float getTrustThreshold() {
        return trustThreshold;
    }

    public String getKickCommand() {
        return kickCommand;
    }

    public String getBanCommand() {
        return banCommand;
    }

    public String getDashboardUrl() {
        return dashboardUrl;
    }

    public SanctionCaptureConfig getSanctionCapture() {
        return sanctionCapture;
    }

    // Lenient parse of a flat JSON string array; malformed input leaves the current set unchanged.
    public void overrideAllowedCategories(String json) {
        try {
            List<String> parsed = new ArrayList<>();
            String trimmed = json.trim();
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                String inner = trimmed.substring(1, trimmed.length() - 1);
                // Splits the text between the brackets on commas and strips every double quote,
                // with no handling of escapes or nested values. For example, ["Cheating",
                // "griefing"] gives Cheating and griefing, which normalizeCategories turns into
                // {cheating, griefing}.
                for (String part : inner.split(",")) {
                    String clean = part.trim().replace("\"", "");
                    if (!clean.isEmpty()) {
                        parsed.add(clean);
                    }
                }
            }
            // Input without surrounding brackets, or with only empty parts such as [] or [""],
            // leaves parsed empty, so the current set is kept.
            if (!parsed.isEmpty()) {
                this.allowedCategories = normalizeCategories(parsed);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts a trimmed decimal integer of zero or more: "45" sets 45, while "-1" or "abc" keeps
     * the current value. Zero is allowed, the same floor the constructor applies.
     */
    public void overrideCooldownSeconds(String value) {
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed >= 0) {
                this.cooldownSeconds = parsed;
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Holds the sanction_capture settings: an on/off switch, a lowercased mode, whether unreported
     * sanctions are recorded, and a lookup from command name to action name.
     */
    public static final class SanctionCaptureConfig {
        /**
         * Static and declared before any instance exists, so it is ready when
         * buildCommandActionMap falls back to it.
         */
        private static final Map<String, List<String>> DEFAULT_COMMANDS = defaultCommands();

        private final boolean enabled;
        private final String mode;
        private final boolean recordUnreported;
        /**
         * Keys are lowercased command names and values are action names. The map is unmodifiable
         * once built.
         */
        private final Map<String, String> commandActionMap;

        private SanctionCaptureConfig(FileConfiguration config) {
            this.enabled = config.getBoolean("sanction_capture.enabled", true);
            // The mode is trimmed and lowercased, so " Auto " becomes "auto". Nothing here limits
            // it to a known set of modes.
            this.mode = config.getString("sanction_capture.mode", "auto").trim().toLowerCase(Locale.ROOT);
            this.recordUnreported = config.getBoolean("sanction_capture.record_unreported", true);

            ConfigurationSection commandsSection = config.getConfigurationSection("sanction_capture.commands");
            this.commandActionMap = buildCommandActionMap(commandsSection);
        }

        /**
         * Inverts the action-to-commands lists into a command-to-action map. A missing section
         * uses the defaults, so "tempban" maps to "ban". A present section replaces the defaults
         * entirely, so an empty commands section gives an empty map rather than the defaults.
         */
        private static Map<String, String> buildCommandActionMap(ConfigurationSection section) {
            Map<String, String> map = new HashMap<>();
            if (section == null) {
                for (Map.Entry<String, List<String>> e : DEFAULT_COMMANDS.entrySet()) {
                    for (String cmd : e.getValue()) {
                        map.put(cmd.toLowerCase(Locale.ROOT), e.getKey());
                    }
                }
                return Collections.unmodifiableMap(map);
            }
            for (String action : section.getKeys(false)) {
                String normalizedAction = action.trim().toLowerCase(Locale.ROOT);
                for (String cmd : section.getStringList(action)) {
                    if (cmd != null && !cmd.isBlank()) {
                        // Blank or null entries are skipped. If one command is listed under two
                        // actions, the action iterated last wins, because put overwrites the
                        // earlier mapping.
                        map.put(cmd.trim().toLowerCase(Locale.ROOT), normalizedAction);
                    }
                }
            }
            return Collections.unmodifiableMap(map);
        }

        /**
         * Each default command appears under exactly one action, so inverting these lists loses no
         * entry.
         */
        private static Map<String, List<String>> defaultCommands() {
            Map<String, List<String>> defaults = new HashMap<>();
            defaults.put("ban", List.of("ban", "tempban", "banip"));
            defaults.put("mute", List.of("mute", "tempmute"));
            defaults.put("kick", List.of("kick"));
            defaults.put("warn", List.of("warn"));
            return Collections.unmodifiableMap(defaults);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getMode() {
            return mode;
        }

        public boolean isRecordUnreported() {
            return recordUnreported;
        }

        public Map<String, String> getCommandActionMap() {
            return commandActionMap;
        }
    }

    /**
     * Holds chat templates read once from the messages section. They keep their & colour codes and
     * format placeholders, and any formatting is left to the code that sends them.
     */
    public static final class Messages {
        private final String prefix;
        private final String reportSuccess;
        private final String cooldownActive;
        private final String noPermission;
        private final String invalidUsage;
        private final String setupIncomplete;
        private final String statusOk;
        private final String statusNotReady;
        private final String reloadSuccess;
        private final String invalidUsageAlias;
        private final String policyDenied;
        private final String staffPermissionRevoked;
        private final String guiAlreadyActive;
        private final String guiCategoryTitle;
        private final String guiCancelled;
        private final String guiReasonPrompt;
        private final String guiCancelHint;
        private final String guiReasonTooShort;
        private final String guiEvidencePrompt;
        private final String guiEvidenceAdded;
        private final String guiSubmitting;
        private final String guiConfirmTitle;

        private Messages(FileConfiguration config) {
            this.prefix = config.getString("messages.prefix", "&c[ReportToxicity]&r");
            this.reportSuccess = config.getString("messages.report_success", "&aReport submitted successfully.");
            this.cooldownActive = config.getString("messages.cooldown_active", "&ePlease wait before submitting another report.");
            this.noPermission = config.getString("messages.no_permission", "&cYou do not have permission.");
            this.invalidUsage = config.getString("messages.invalid_usage", "&eUsage: /rt <report|status|setup|key|code|reload>");
            this.invalidUsageAlias = config.getString("messages.invalid_usage_alias", "&eUsage: /report <player>");
            this.setupIncomplete = config.getString("messages.setup_incomplete", "&cPlugin is not configured.");
            this.statusOk = config.getString("messages.status_ok", "&aDalvaTix is configured and ready.");
            this.statusNotReady = config.getString("messages.status_not_ready", "&eDalvaTix is installed but not fully configured yet.");
            this.reloadSuccess = config.getString("messages.reload_success", "&aDalvaTix config reloaded.");
            // With the default, the visible text is only a colour code plus whatever fills %s.
            this.policyDenied = config.getString("messages.policy_denied", "&c%s");
            this.staffPermissionRevoked = config.getString("messages.staff_permission_revoked", "&cYour staff permission has been revoked. Action cancelled.");
            // Report menu flow; %s in the reason prompt is the target, %d/%d in the evidence
            // line is the count and the limit.
            this.guiAlreadyActive = config.getString("messages.gui_already_active", "&eYou already have a report in progress. Type 'cancel' to abort it.");
            this.guiCategoryTitle = config.getString("messages.gui_category_title", "&c&lSelect a Category");
            this.guiCancelled = config.getString("messages.gui_cancelled", "&eReport cancelled.");
            this.guiReasonPrompt = config.getString("messages.gui_reason_prompt", "&eType in chat what %s did (at least 20 characters).");
            this.guiCancelHint = config.getString("messages.gui_cancel_hint", "&7Type 'cancel' at any time to abort.");
            this.guiReasonTooShort = config.getString("messages.gui_reason_too_short", "&cPlease describe it in at least 20 characters.");
            this.guiEvidencePrompt = config.getString("messages.gui_evidence_prompt", "&ePaste https:// evidence links one per message, then type 'done'.");
            this.guiEvidenceAdded = config.getString("messages.gui_evidence_added", "&aEvidence link added (%d/%d).");
            this.guiSubmitting = config.getString("messages.gui_submitting", "&7Submitting your report...");
            this.guiConfirmTitle = config.getString("messages.gui_confirm_title", "&c&lConfirm Report");
        }

        public String getPrefix() {
            return prefix;
        }

        public String getReportSuccess() {
            return reportSuccess;
        }

        public String getCooldownActive() {
            return cooldownActive;
        }

        public String getNoPermission() {
            return noPermission;
        }

        public String getInvalidUsage() {
            return invalidUsage;
        }

        public String getInvalidUsageAlias() {
            return invalidUsageAlias;
        }

        public String getSetupIncomplete() {
            return setupIncomplete;
        }

        public String getStatusOk() {
            return statusOk;
        }

        public String getStatusNotReady() {
            return statusNotReady;
        }

        public String getReloadSuccess() {
            return reloadSuccess;
        }

        public String getPolicyDenied() {
            return policyDenied;
        }

        public String getStaffPermissionRevoked() {
            return staffPermissionRevoked;
        }

        public String getGuiAlreadyActive() {
            return guiAlreadyActive;
        }

        public String getGuiCategoryTitle() {
            return guiCategoryTitle;
        }

        public String getGuiCancelled() {
            return guiCancelled;
        }

        public String getGuiReasonPrompt() {
            return guiReasonPrompt;
        }

        public String getGuiCancelHint() {
            return guiCancelHint;
        }

        public String getGuiReasonTooShort() {
            return guiReasonTooShort;
        }

        public String getGuiEvidencePrompt() {
            return guiEvidencePrompt;
        }

        public String getGuiEvidenceAdded() {
            return guiEvidenceAdded;
        }

        public String getGuiSubmitting() {
            return guiSubmitting;
        }

        public String getGuiConfirmTitle() {
            return guiConfirmTitle;
        }
    }
}
