/*
 * Checks a PluginConfig and collects every problem as a ConfigIssue instead of throwing.
 * validateAll runs each check in a fixed order and appends to one shared list, so issues come out
 * in that order and one failure never stops the later checks. Only the base-URL check depends on
 * allowInsecureBaseUrl, which the one-argument constructor reads from the environment.
 */
package com.dalvatix.minecraft.service;

import com.dalvatix.minecraft.config.PluginConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Validates {@link PluginConfig} fields and returns a list of issues (errors or warnings).
 */
public final class ConfigValidator {

    private final PluginConfig config;
    private final boolean allowInsecureBaseUrl;

    public ConfigValidator(PluginConfig config) {
        // Only the exact value "1" in RT_E2E enables plain http; an unset or any other value keeps
        // https required.
        this(config, "1".equals(System.getenv("RT_E2E")));
    }

    public ConfigValidator(PluginConfig config, boolean allowInsecureBaseUrl) {
        this.config = config;
        this.allowInsecureBaseUrl = allowInsecureBaseUrl;
    }

    public List<ConfigIssue> validateAll() {
        List<ConfigIssue> issues = new ArrayList<>();
        validateBaseUrl(issues);
        validateReportPath(issues);
        validateApiKey(issues);
        validateCommunityCode(issues);
        validateServerId(issues);
        validateSqlitePath(issues);
        validateSync(issues);
        validateModerationCommand(issues, "moderation.kick_command", config.getKickCommand());
        validateModerationCommand(issues, "moderation.ban_command", config.getBanCommand());
        return issues;
    }

    private void validateModerationCommand(List<ConfigIssue> issues, String field, String template) {
        // An unset or blank template is not reported at all.
        if (template == null || template.isBlank()) {
            return;
        }
        // Allowed first words; they are compared after lower-casing, so "BAN x" passes.
        Set<String> whitelist = Set.of("ban", "kick", "tempban", "mute", "warn", "ban-ip", "tempmute");
        // This runs before the whitelist check, so "kick a; op b" reports only the chaining error
        // and returns.
        if (template.contains(";") || template.contains("&&") || template.contains("||")
                || template.contains(">") || template.contains("|") || template.contains("$(")) {
            issues.add(new ConfigIssue(
                    ConfigSeverity.ERROR,
                    field,
                    "template contains shell-like chaining (;&|>$) — refused. Use a single Bukkit command only."));
            return;
        }
        // Takes the first whitespace-separated word after trimming, lower-cased; e.g. "  TempBan x
        // 1d" gives "tempban".
        String first = template.trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        if (!whitelist.contains(first)) {
            issues.add(new ConfigIssue(
                    ConfigSeverity.ERROR,
                    field,
                    "template command '" + first + "' is not in the allowed set " + whitelist));
        }
    }

    private void validateBaseUrl(List<ConfigIssue> issues) {
        String baseUrl = config.getBaseUrl();
        if (baseUrl == null || baseUrl.isBlank()) {
            issues.add(new ConfigIssue(ConfigSeverity.ERROR, "api.base_url", "base_url is not set"));
        } else if (!baseUrl.startsWith("https://")
                && !(allowInsecureBaseUrl && baseUrl.startsWith("http://"))) {
            issues.add(new ConfigIssue(ConfigSeverity.ERROR, "api.base_url", "base_url must start with https://"));
        }
    }

    private void validateReportPath(List<ConfigIssue> issues) {
        String path = config.getReportPath();
        if (path == null || path.isBlank()) {
            // A blank path is only a warning, while a path not starting with "/" is an error.
            issues.add(new ConfigIssue(ConfigSeverity.WARNING, "api.report_path", "report_path is blank, using default"));
        } else if (!path.startsWith("/")) {
            issues.add(new ConfigIssue(ConfigSeverity.ERROR, "api.report_path", "report_path must start with /"));
        }
    }

    private void validateApiKey(List<ConfigIssue> issues) {
        String apiKey = config.getApiKey();
        if (apiKey == null || apiKey.isBlank()) {
            issues.add(new ConfigIssue(ConfigSeverity.ERROR, "api.api_key", "api_key is not set"));
        } else if (!apiKey.startsWith(PluginConfig.API_KEY_PREFIX)) {
            issues.add(new ConfigIssue(ConfigSeverity.ERROR, "api.api_key", "api_key must start with rt_"));
        }
    }

    private void validateCommunityCode(List<ConfigIssue> issues) {
        String code = config.getCommunityCode();
        if (code == null || code.isBlank()) {
            issues.add(new ConfigIssue(ConfigSeverity.ERROR, "community.code", "community.code is not set"));
        } else if (!PluginConfig.COMMUNITY_CODE_PATTERN.matcher(code).matches()) {
            issues.add(new ConfigIssue(ConfigSeverity.ERROR, "community.code",
                    "community.code must match format RT-XXXXXX (e.g. RT-ABC123)"));
        }
    }

    private void validateServerId(List<ConfigIssue> issues) {
        String serverId = config.getServerId();
        if (serverId == null || serverId.isBlank()) {
            // An empty server id only warns; it does not block the plugin.
            issues.add(new ConfigIssue(ConfigSeverity.WARNING, "server.id", "server.id is empty — run /rt setup or set it manually"));
        }
    }

    private void validateSqlitePath(List<ConfigIssue> issues) {
        String path = config.getSqlitePath();
        if (path == null || path.isBlank()) {
            issues.add(new ConfigIssue(ConfigSeverity.ERROR, "storage.sqlite_path", "sqlite_path is not set"));
        }
    }

    private void validateSync(List<ConfigIssue> issues) {
        // Any value below 10, including 0 or a negative value, produces a warning rather than an
        // error.
        if (config.getSyncIntervalSeconds() < 10) {
            issues.add(new ConfigIssue(ConfigSeverity.WARNING, "sync.interval_seconds", "sync interval_seconds should be >= 10"));
        }
    }
}
