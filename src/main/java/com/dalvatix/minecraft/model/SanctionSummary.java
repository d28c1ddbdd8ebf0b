/*
 * Immutable per-action sanction counts, with a total and flags for an active mute or ban.
 */
package com.dalvatix.minecraft.model;

public record SanctionSummary(
	int warn,
	int mute,
	int kick,
	int ban,
	int total,
	boolean activeMute,
	boolean activeBan
)
{
}
