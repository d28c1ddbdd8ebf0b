/*
 * Immutable aggregate report statistics, with count maps keyed by category and by source, plus a
 * tier string.
 */
package com.dalvatix.minecraft.model;

import java.util.Map;

public record StatsResponse(
	int totalReports,
	int pending,
	int accepted,
	int declined,
	int totalOffenders,
	int highRisk,
	Map<String, Integer> byCategory,
	Map<String, Integer> bySource,
	String tier
)
{
}
