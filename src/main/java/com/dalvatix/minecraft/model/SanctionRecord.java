/*
 * Immutable record of one sanction; durationSeconds is a nullable Integer, unlike the primitive
 * fields.
 */
package com.dalvatix.minecraft.model;

public record SanctionRecord(
	String username,
	String action,
	String reason,
	String moderatorName,
	boolean isPermanent,
	Integer durationSeconds,
	String externalSource,
	String externalId
)
{
}
