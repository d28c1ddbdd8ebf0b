/*
 * Enforces a per-player cooldown between submissions. markSubmitted stores the current time per
 * UUID in a concurrent map. isOnCooldown and remainingSeconds compare the elapsed time with the
 * cooldown, and cleanup drops entries that have expired. A cooldown of zero or less disables the
 * checks.
 */
package com.dalvatix.minecraft.service;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CooldownService {

    private final long cooldownMillis;
    private final Map<UUID, Long> lastSubmissionByPlayer = new ConcurrentHashMap<>();

    public CooldownService(int cooldownSeconds) {
        // Negative values are clamped to 0, and the long multiplier avoids int overflow; e.g.
        // 3,000,000 s gives 3,000,000,000 ms.
        this.cooldownMillis = Math.max(0, cooldownSeconds) * 1000L;
    }

    public boolean isOnCooldown(UUID uuid) {
        if (cooldownMillis == 0) {
            return false;
        }
        Long last = lastSubmissionByPlayer.get(uuid);
        // The comparison is strict, so once exactly the full cooldown has elapsed the player is
        // free.
        return last != null && (Instant.now().toEpochMilli() - last) < cooldownMillis;
    }

    public long remainingSeconds(UUID uuid) {
        if (cooldownMillis == 0) {
            return 0L;
        }
        Long last = lastSubmissionByPlayer.get(uuid);
        if (last == null) {
            return 0L;
        }
        long elapsed = Instant.now().toEpochMilli() - last;
        long remainingMillis = cooldownMillis - elapsed;
        if (remainingMillis <= 0L) {
            return 0L;
        }
        // Rounds up so a player still on cooldown never sees 0; e.g. 1,200 ms left gives 2 and
        // 1,000 ms gives 1.
        return (remainingMillis + 999L) / 1000L;
    }

    public void markSubmitted(UUID uuid) {
        lastSubmissionByPlayer.put(uuid, Instant.now().toEpochMilli());
    }

    public void cleanup() {
        long now = Instant.now().toEpochMilli();
        // Removes entries whose cooldown has passed; with a zero cooldown every entry is removed.
        lastSubmissionByPlayer.entrySet().removeIf(e -> (now - e.getValue()) >= cooldownMillis);
    }
}
