/*
 * Outcome of one connection test, as built by ConnectionTester.
 */
package com.dalvatix.minecraft.service;

public record ConnectionTestResult(
        boolean reachable,
        boolean authenticated,
        long latencyMs,
        String message,
        String tier
) {
}
