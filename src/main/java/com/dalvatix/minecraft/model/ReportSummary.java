/*
 * Immutable list-row view of a report; BundleSummary groups these by offenderUsername and counts
 * distinct positive reporterIds.
 */
package com.dalvatix.minecraft.model;

public record ReportSummary(
	long id,
	long reporterId,
	String offenderUsername,
	String category,
	String status,
	String description,
	String createdAt,
	String priority,
	long reviewerId,
	String reviewerName,
	boolean highRisk
)
{
}
