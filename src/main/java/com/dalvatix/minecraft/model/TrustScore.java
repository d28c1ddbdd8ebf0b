/*
 * Immutable trust score, with a flagged marker and the total report count.
 */
package com.dalvatix.minecraft.model;

public record TrustScore(
	float score,
	boolean flagged,
	int totalReports
)
{
}
