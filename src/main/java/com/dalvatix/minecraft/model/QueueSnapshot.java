/*
 * Immutable view of queued entries, split into pending and failed lists, plus a dead-letter count.
 */
package com.dalvatix.minecraft.model;

import java.util.List;

public record QueueSnapshot(
	List<QueueEntry> pendingEntries,
	List<QueueEntry> failedEntries,
	int deadLetterCount
)
{
}
