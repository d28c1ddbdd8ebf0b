package com.dalvatix.minecraft.storage;

/**
 * One row of sanction_outbox, as SanctionOutboxRepository.mapRow reads it.
 */
public record SanctionOutboxEntry(long id, String payloadJson, String status, int attempts, String createdAt,
                                  String lastAttempt, String error, String externalId) {
}
