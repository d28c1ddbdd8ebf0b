package com.dalvatix.minecraft.service;

/**
 * HealthCheckService starts in UNKNOWN and leaves it after its first check.
 */
public enum HealthState {
    /** API was reachable and returned healthy status. */
    HEALTHY,
    /** API was unreachable or returned an error. */
    UNHEALTHY,
    /** No check has been performed yet. */
    UNKNOWN
}
