package com.dalvatix.minecraft.service;

import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.gson.JsonParser;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.libs.okhttp3.Request;
import com.dalvatix.libs.okhttp3.Response;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Checks the WordPress API health endpoint and exposes the result to
 * consuming services.
 * <p>
 * State transitions (OK ↔ fail) are logged to the audit bridge.
 */
public final class HealthCheckService {

    private static final String HEALTH_PATH = "/wp-json/rt/v1/health";

    private final String healthUrl;
    private final String apiKey;
    private final long cacheTtlMs;
    private final OkHttpClient httpClient;
    /**
     * Starts UNKNOWN, so the first check always counts as a transition and writes an audit entry.
     */
    private final AtomicReference<HealthState> cachedState = new AtomicReference<>(HealthState.UNKNOWN);
    /**
     * Null means unknown (no response yet, or a network failure). False means a non-2xx reply or
     * not authenticated.
     */
    private final AtomicReference<Boolean> authenticatedState = new AtomicReference<>(null);
    private final AtomicReference<String> cachedTier = new AtomicReference<>(null);
    private final AtomicReference<Instant> lastCheckTime = new AtomicReference<>(null);
    private final AtomicReference<Instant> lastHealthyTime = new AtomicReference<>(null);

    public HealthCheckService(String baseUrl, String apiKey, long cacheTtlMs, OkHttpClient httpClient) {
        String normalized = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.healthUrl = normalized + HEALTH_PATH;
        this.apiKey = apiKey;
        this.cacheTtlMs = cacheTtlMs;
        // The derived client has 5-second connect and read timeouts. The passed client keeps its
        // own settings.
        this.httpClient = httpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .readTimeout(Duration.ofSeconds(5))
                .build();
    }

    /**
     * Performs a synchronous health check against the /health endpoint and
     * updates the cached state.
     *
     * @return true if the API is healthy and reachable
     */
    public boolean checkHealth() {
        // performCheck updates the authentication and tier state before the health state is
        // updated here.
        boolean healthy = performCheck();
        Instant now = Instant.now();
        // Read before the update below so transitions are judged against the prior state.
        HealthState previousState = cachedState.get();
        lastCheckTime.set(now);

        if (healthy) {
            cachedState.set(HealthState.HEALTHY);
            lastHealthyTime.set(now);
            // Audit entries are written only on a state change. Repeated successes or failures log
            // nothing.
            if (previousState != HealthState.HEALTHY) {
                AuditBridge.log(new AuditEvent(AuditEventType.HEALTH_CHECK_OK, 0L, null,
                        "Health check passed (was " + previousState + ")"));
            }
        } else {
            cachedState.set(HealthState.UNHEALTHY);
            if (previousState != HealthState.UNHEALTHY) {
                AuditBridge.log(new AuditEvent(AuditEventType.HEALTH_CHECK_FAILED, 0L, null,
                        "Health check failed (was " + previousState + ")"));
            }
        }
        return healthy;
    }

    /**
     * Returns true if the most recent health check found the API healthy.
     */
    public boolean isHealthy() {
        return cachedState.get() == HealthState.HEALTHY;
    }

    /**
     * May return null when authentication is unknown.
     */
    public Boolean isAuthenticated() {
        return authenticatedState.get();
    }

    public String getTier() {
        return cachedTier.get();
    }

    /**
     * Returns true if the cached tier grants moderation permission (moderator or admin).
     * Returns false if the tier is unknown or any other value.
     */
    public boolean canModerate() {
        String tier = cachedTier.get();
        if (tier == null) return false;
        // Exact, case-sensitive match on the tier string.
        return "rt_moderator".equals(tier) || "rt_admin".equals(tier);
    }

    /**
     * Runs a health check immediately.
     */
    public void refreshHealth() {
        checkHealth();
    }

    /** Last time a health check was performed (or null if never). */
    public Instant getLastCheckTime() {
        return lastCheckTime.get();
    }

    /** Last time the API was confirmed healthy (or null if never). */
    public Instant getLastHealthy() {
        return lastHealthyTime.get();
    }

    /** Current cached state without triggering any check. */
    public HealthState getCachedState() {
        return cachedState.get();
    }

    private boolean performCheck() {
        Request.Builder builder = new Request.Builder()
                .url(healthUrl)
                .get();
        // The header is omitted for a null or blank key, so health can still be checked without
        // authentication.
        if (apiKey != null && !apiKey.isBlank()) {
            builder.header("X-RT-API-Key", apiKey);
        }
        Request request = builder.build();

        try (Response response = httpClient.newCall(request).execute()) {
            // On a non-2xx reply the tier keeps its previous value.
            if (!response.isSuccessful()) {
                authenticatedState.set(false);
                return false;
            }
            String body = response.body() != null ? response.body().string() : "";
            boolean authenticated = false;
            String tier = null;
            try {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                if (json.has("authenticated") && json.get("authenticated").getAsBoolean()) {
                    authenticated = true;
                }
                if (json.has("tier") && !json.get("tier").isJsonNull()) {
                    tier = json.get("tier").getAsString();
                }
            } catch (Exception e) {
                // Body was not valid JSON or missing expected fields; treat as unauthenticated
            }

            // Log warning if previously authenticated but now lost
            Boolean prevAuth = authenticatedState.get();
            // Warns only on a change from true to false. A change from null to false is silent.
            if (Boolean.TRUE.equals(prevAuth) && !authenticated) {
                Logger.getLogger(HealthCheckService.class.getName())
                        .warning("[DalvaTix] API key authentication failed. " +
                                "Subscription may have expired. Visit portal.example to check.");
                AuditBridge.log(new AuditEvent(AuditEventType.HEALTH_CHECK_FAILED, 0L, null,
                        "API key authentication lost — subscription may have expired"));
            }

            authenticatedState.set(authenticated);
            // Replaced with null when a successful body has no tier.
            cachedTier.set(tier);
            return true;
        } catch (Exception e) {
            // After a network failure authentication becomes unknown, and the tier is left
            // unchanged.
            authenticatedState.set(null);
            return false;
        }
    }
}
