/*
 * Immutable per-offender profile holding report counts, a high-risk flag, aliases and an optional
 * sanctions summary.
 */
package com.dalvatix.minecraft.model;

import java.util.List;

public record OffenderProfile(
	long id,
	String username,
	String displayName,
	int totalReports,
	int uniqueReporters,
	boolean highRisk,
	String firstReported,
	String lastReported,
	List<String> aliases,
	SanctionSummary sanctions
)
{
	/**
	 * Constructor without sanctions.
	 */
	public OffenderProfile(long id, String username, String displayName,
		int totalReports, int uniqueReporters, boolean highRisk,
		String firstReported, String lastReported, List<String> aliases)
	{
		// Passes null for sanctions, so code reading sanctions() must handle null when this
		// constructor was used.
		this(id, username, displayName, totalReports, uniqueReporters,
			highRisk, firstReported, lastReported, aliases, null);
	}
}
