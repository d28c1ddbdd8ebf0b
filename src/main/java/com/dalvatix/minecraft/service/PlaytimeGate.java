package com.dalvatix.minecraft.service;

import java.util.UUID;

/**
 * Interface for checking whether a player has accumulated enough playtime
 * to submit reports. Returns true if the player meets the minimum playtime
 * requirement.
 */
public interface PlaytimeGate {
    /**
     * Called with the reporter's UUID by PolicyEngine when the playtime check is enabled.
     */
    boolean hasMinimumPlaytime(UUID playerId);
}
