package com.dalvatix.minecraft.service;

import java.time.Instant;

/**
 * Holds statistics about the sync queue and its processing history.
 *
 * @param synced       Number of successfully synced items.
 * @param failed       Number of failed items.
 * @param deadLettered Number of dead-lettered items.
 * @param lastAttempt  Timestamp of the most recent sync attempt.
 * @param lastSuccess  Timestamp of the most recent successful sync.
 */
public record SyncStats(
        int synced,
        int failed,
        int deadLettered,
        Instant lastAttempt,
        Instant lastSuccess
) {
}
