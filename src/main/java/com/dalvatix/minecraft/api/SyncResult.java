/*
 * Carries the outcome of a synchronous report submission. The shorter constructors set
 * retryAfterSeconds to 0 and claimUrl to null, and isRateLimited checks only for status 429.
 */
package com.dalvatix.minecraft.api;

public record SyncResult(boolean success, String message, int statusCode, Long reportId, long retryAfterSeconds, String claimUrl) {

    public SyncResult(boolean success, String message, int statusCode, Long reportId) {
        this(success, message, statusCode, reportId, 0, null);
    }

    public SyncResult(boolean success, String message, int statusCode, Long reportId, long retryAfterSeconds) {
        this(success, message, statusCode, reportId, retryAfterSeconds, null);
    }

    public boolean isRateLimited() {
        return statusCode == 429;
    }
}
