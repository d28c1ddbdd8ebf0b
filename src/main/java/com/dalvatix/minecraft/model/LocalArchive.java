/*
 * Immutable record of which user archived a report ID, and when.
 */
package com.dalvatix.minecraft.model;

public record LocalArchive(
	long reportId,
	String archivedByUuid,
	String archivedByName,
	long archivedAt
)
{
}
