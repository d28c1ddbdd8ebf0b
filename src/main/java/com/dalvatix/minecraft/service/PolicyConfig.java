/*
 * Immutable anti-abuse settings consumed by PolicyEngine, made up of durations, per-check on/off
 * switches, self-report blocking and the trust gate. Every shorter constructor delegates to the
 * eleven-argument one and fills in the settings it leaves out.
 */
package com.dalvatix.minecraft.service;

public final class PolicyConfig {

    /**
     * Durations are in seconds, except minPlaytimeMinutes, which is in minutes.
     */
    private final int cooldownSeconds;
    private final int duplicateWindowSeconds;
    private final int minPlaytimeMinutes;
    private final int bundleWindowSeconds;

    private final boolean cooldownEnabled;
    private final boolean duplicateEnabled;
    private final boolean playtimeEnabled;
    private final boolean bundleEnabled;
    private final boolean blockSelfReports;

    // Anti-abuse trust gate
    private final boolean trustCheckEnabled;
    /**
     * PolicyEngine reads only trustCheckEnabled; this threshold is kept for whatever builds the
     * trust gate.
     */
    private final float trustThreshold;

    public PolicyConfig() {
        // Defaults: 30 s cooldown, 600 s duplicate window, 30 min playtime, 900 s bundle window,
        // all four checks on, self-reports blocked, trust check off with threshold 0.2.
        this(30, 600, 30, 900, true, true, true, true, true, false, 0.2f);
    }

    public PolicyConfig(int cooldownSeconds, int duplicateWindowSeconds,
                        int minPlaytimeMinutes, int bundleWindowSeconds,
                        boolean cooldownEnabled, boolean duplicateEnabled,
                        boolean playtimeEnabled, boolean bundleEnabled) {
        // Callers of this overload get self-report blocking on and the trust check off.
        this(cooldownSeconds, duplicateWindowSeconds, minPlaytimeMinutes, bundleWindowSeconds,
                cooldownEnabled, duplicateEnabled, playtimeEnabled, bundleEnabled, true, false, 0.2f);
    }

    public PolicyConfig(int cooldownSeconds, int duplicateWindowSeconds,
                        int minPlaytimeMinutes, int bundleWindowSeconds,
                        boolean cooldownEnabled, boolean duplicateEnabled,
                        boolean playtimeEnabled, boolean bundleEnabled,
                        boolean blockSelfReports) {
        // Callers of this overload choose self-report blocking, but the trust check stays off with
        // the 0.2 threshold.
        this(cooldownSeconds, duplicateWindowSeconds, minPlaytimeMinutes, bundleWindowSeconds,
                cooldownEnabled, duplicateEnabled, playtimeEnabled, bundleEnabled,
                blockSelfReports, false, 0.2f);
    }

    public PolicyConfig(int cooldownSeconds, int duplicateWindowSeconds,
                        int minPlaytimeMinutes, int bundleWindowSeconds,
                        boolean cooldownEnabled, boolean duplicateEnabled,
                        boolean playtimeEnabled, boolean bundleEnabled,
                        boolean blockSelfReports, boolean trustCheckEnabled,
                        float trustThreshold) {
        this.cooldownSeconds = cooldownSeconds;
        this.duplicateWindowSeconds = duplicateWindowSeconds;
        this.minPlaytimeMinutes = minPlaytimeMinutes;
        this.bundleWindowSeconds = bundleWindowSeconds;
        this.cooldownEnabled = cooldownEnabled;
        this.duplicateEnabled = duplicateEnabled;
        this.playtimeEnabled = playtimeEnabled;
        this.bundleEnabled = bundleEnabled;
        this.blockSelfReports = blockSelfReports;
        this.trustCheckEnabled = trustCheckEnabled;
        this.trustThreshold = trustThreshold;
    }

    public int cooldownSeconds() {
        return cooldownSeconds;
    }

    public int duplicateWindowSeconds() {
        return duplicateWindowSeconds;
    }

    /**
     * PolicyEngine uses this only in the denial text; the actual playtime decision comes from
     * PlaytimeGate.
     */
    public int minPlaytimeMinutes() {
        return minPlaytimeMinutes;
    }

    public int bundleWindowSeconds() {
        return bundleWindowSeconds;
    }

    public boolean cooldownEnabled() {
        return cooldownEnabled;
    }

    public boolean duplicateEnabled() {
        return duplicateEnabled;
    }

    public boolean playtimeEnabled() {
        return playtimeEnabled;
    }

    public boolean bundleEnabled() {
        return bundleEnabled;
    }

    public boolean blockSelfReports() {
        return blockSelfReports;
    }

    public boolean trustCheckEnabled() {
        return trustCheckEnabled;
    }

    public float trustThreshold() {
        return trustThreshold;
    }
}
