/*
 * Runs a reporter through ordered anti-abuse checks and returns the first denial, or allowed if
 * every enabled check passes. The three-argument evaluate adds a self-report check and then defers
 * to the two-argument one, which checks cooldown, playtime, trust and duplicates in that order.
 * Each denial writes a POLICY_DENIED audit event with report id 0 and the target name. Evaluating
 * records nothing, so the caller must mark cooldowns and duplicates after a submission.
 */
package com.dalvatix.minecraft.service;

import java.util.UUID;

public final class PolicyEngine {

    private final CooldownService cooldownService;
    private final DuplicateDetector duplicateDetector;
    private final BundleDetector bundleDetector;
    private final PlaytimeGate playtimeGate;
    private final TrustGate trustGate;
    private final PolicyConfig config;

    public PolicyEngine(CooldownService cooldownService, DuplicateDetector duplicateDetector,
                        BundleDetector bundleDetector, PlaytimeGate playtimeGate,
                        PolicyConfig config) {
        // With no trust gate, the trust check is skipped even when PolicyConfig enables it.
        this(cooldownService, duplicateDetector, bundleDetector, playtimeGate, null, config);
    }

    public PolicyEngine(CooldownService cooldownService, DuplicateDetector duplicateDetector,
                        BundleDetector bundleDetector, PlaytimeGate playtimeGate,
                        TrustGate trustGate, PolicyConfig config) {
        this.cooldownService = cooldownService;
        this.duplicateDetector = duplicateDetector;
        this.bundleDetector = bundleDetector;
        this.playtimeGate = playtimeGate;
        this.trustGate = trustGate;
        this.config = config;
    }

    public PolicyResult evaluate(UUID reporterId, String reporterName, String targetName) {
        // The comparison ignores case, so "Steve" reporting "steve" is denied; the two-argument
        // evaluate skips this check entirely.
        if (config.blockSelfReports() && reporterName.equalsIgnoreCase(targetName)) {
            PolicyResult result = PolicyResult.denied("You cannot report yourself.");
            // Report id 0 is used because no report exists at policy time.
            AuditBridge.log(new AuditEvent(
                    AuditEventType.POLICY_DENIED, 0L, targetName,
                    "Self-report blocked by " + reporterId));
            return result;
        }

        return evaluate(reporterId, targetName);
    }

    public PolicyResult evaluate(UUID reporterId, String targetName) {
        // Check cooldown first
        if (config.cooldownEnabled() && cooldownService.isOnCooldown(reporterId)) {
            // Read only after the cooldown check succeeds, so the value shown matches an active
            // cooldown.
            long remaining = cooldownService.remainingSeconds(reporterId);
            PolicyResult result = PolicyResult.denied(
                    "You are on cooldown. Please wait " + remaining + "s before submitting another report.");
            AuditBridge.log(new AuditEvent(
                    AuditEventType.POLICY_DENIED, 0L, targetName,
                    "Cooldown violation by " + reporterId));
            return result;
        }

        // Check playtime gate
        if (config.playtimeEnabled() && !playtimeGate.hasMinimumPlaytime(reporterId)) {
            PolicyResult result = PolicyResult.denied(
                    "Insufficient playtime. You need at least " + config.minPlaytimeMinutes()
                            + " minutes of playtime to submit reports.");
            AuditBridge.log(new AuditEvent(
                    AuditEventType.POLICY_DENIED, 0L, targetName,
                    "Playtime gate by " + reporterId));
            return result;
        }

        // Check reporter trust score; skipped when no trust gate is configured.
        if (config.trustCheckEnabled() && trustGate != null && !trustGate.isTrusted(reporterId)) {
            // This denial fires only when the check is enabled, a gate is present and the gate
            // rejects the reporter.
            PolicyResult result = PolicyResult.denied(
                    "Your reporter trust score is too low.");
            AuditBridge.log(new AuditEvent(
                    AuditEventType.POLICY_DENIED, 0L, targetName,
                    "Trust gate by " + reporterId));
            return result;
        }

        // Check duplicate detection
        if (config.duplicateEnabled() && duplicateDetector.isDuplicate(reporterId, targetName)) {
            PolicyResult result = PolicyResult.denied(
                    "Duplicate report. You already reported this player "
                            + formatDuplicateWindow(config.duplicateWindowSeconds()) + ".");
            AuditBridge.log(new AuditEvent(
                    AuditEventType.POLICY_DENIED, 0L, targetName,
                    "Duplicate detected by " + reporterId));
            return result;
        }

        // Passing every check changes no state; cooldown and duplicate records are left to the
        // caller.
        return PolicyResult.allowed();
    }

    /**
     * Turns the window into message text, for example 0 → "recently", 45 → "within the last 45
     * seconds", 90 → "within the last 1 minute" (integer division), 600 → "within the last 10
     * minutes".
     */
    private static String formatDuplicateWindow(int seconds) {
        if (seconds <= 0) {
            return "recently";
        }
        if (seconds < 60) {
            return "within the last " + seconds + " seconds";
        }
        long minutes = seconds / 60;
        return "within the last " + minutes + " minute" + (minutes == 1 ? "" : "s");
    }
}
