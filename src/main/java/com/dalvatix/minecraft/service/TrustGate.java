/*
 * Answers whether the player with the given UUID counts as trusted.
 */
package com.dalvatix.minecraft.service;

import java.util.UUID;

public interface TrustGate {
    boolean isTrusted(UUID uuid);
}
