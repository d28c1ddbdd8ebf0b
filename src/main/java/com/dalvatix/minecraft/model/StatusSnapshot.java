/*
 * Immutable point-in-time status of configuration, backend health, SQLite health and queue
 * counters; authenticated is a boxed Boolean, so it can also be null.
 */
package com.dalvatix.minecraft.model;

import com.dalvatix.minecraft.service.HealthState;

import java.time.Instant;
import java.util.List;

public record StatusSnapshot(
	boolean configured,
	List<String> configErrors,
	String endpoint,
	HealthState healthState,
	Boolean authenticated,
	Instant lastHealthCheck,
	Instant lastHealthy,
	boolean sqliteHealthy,
	int pendingCount,
	int retryingCount,
	int syncedCount,
	int deadLetterCount,
	int totalSynced,
	int totalFailed,
	int totalDeadLettered,
	Instant lastSyncAttempt,
	Instant lastSyncSuccess
)
{
}
