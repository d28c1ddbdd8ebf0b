/*
 * Immutable record of one note on a report ID, with its author and creation time.
 */
package com.dalvatix.minecraft.model;

public record LocalNote(
	long id,
	long reportId,
	String authorUuid,
	String authorName,
	String note,
	long createdAt
)
{
}
