/*
 * Immutable full view of one report; unlike ReportSummary, it also carries evidence, reviewer
 * notes, the claimer and the update time.
 */
package com.dalvatix.minecraft.model;

import java.util.List;

public record ReportDetail(
	long id,
	long reporterId,
	String offenderUsername,
	String category,
	String status,
	String priority,
	String claimedBy,
	String description,
	String gameName,
	String communityCode,
	List<String> evidence,
	String reviewerNotes,
	String createdAt,
	String updatedAt,
	boolean highRisk
)
{
}
