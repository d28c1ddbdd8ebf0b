/*
 * Immutable record of one report's fields. Its snake_case component names match the
 * offender_username key that QueueEntry.fromOutbox reads from payload JSON.
 */
package com.dalvatix.minecraft.model;

import java.util.List;

public record ApiReportPayload(
	// --- Core fields ---
	String offender_username,
	String category,
	String description,
	String game_name,
	String community_code,
	String reporter,
	String discord_guild_id,
	// --- Normalized source fields ---
	String source_platform,
	String source_id,

	List<String> evidence_urls,

	// --- Idempotency ---
	String idempotency_key
)
{
}
