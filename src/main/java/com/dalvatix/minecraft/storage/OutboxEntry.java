/*
 * Holds one outbox row: its JSON payload, delivery status, attempt count, timestamps kept as
 * strings, last error, idempotency key, backend report id and optional next retry time.
 */
package com.dalvatix.minecraft.storage;

public record OutboxEntry(long id, String payloadJson, String status, int attempts, String createdAt, String lastAttempt,
                          String processedAt, String error, String idempotencyKey, String backendReportId,
                          String nextRetryAt) {
    /**
     * Ten-argument form for callers without a retry time; nextRetryAt is set to null.
     */
    public OutboxEntry(long id, String payloadJson, String status, int attempts, String createdAt, String lastAttempt,
                       String processedAt, String error, String idempotencyKey, String backendReportId) {
        this(id, payloadJson, status, attempts, createdAt, lastAttempt, processedAt, error, idempotencyKey,
            backendReportId, null);
    }
}
