/*
 * Sends one GET with the API key header to the health endpoint and reports the outcome as a
 * ConnectionTestResult. A thrown exception means unreachable. A non-2xx status means reachable but
 * not authenticated. A 2xx reply is reachable, and its JSON body decides authentication and tier.
 * Nothing is stored between calls.
 */
package com.dalvatix.minecraft.service;

import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.gson.JsonParser;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.libs.okhttp3.Request;
import com.dalvatix.libs.okhttp3.Response;

import java.time.Duration;

/**
 * Runs a single synchronous connection test against the health endpoint.
 * <p>
 * Unlike {@link HealthCheckService}, this does not cache results or log audit events.
 */
public final class ConnectionTester {

    private static final String HEALTH_PATH = "/wp-json/rt/v1/health";

    private final String healthUrl;
    private final String apiKey;
    private final OkHttpClient httpClient;

    public ConnectionTester(String baseUrl, String apiKey, OkHttpClient httpClient) {
        String normalized = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.healthUrl = normalized + HEALTH_PATH;
        this.apiKey = apiKey;
        // newBuilder derives a client with 10-second connect and read timeouts, leaving the
        // settings of the client passed in unchanged.
        this.httpClient = httpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(10))
                .build();
    }

    public ConnectionTestResult testConnection() {
        Request request = new Request.Builder()
                .url(healthUrl)
                .header("X-RT-API-Key", apiKey)
                .get()
                .build();

        // Latency runs until execute returns and does not include reading the body.
        long start = System.currentTimeMillis();
        try (Response response = httpClient.newCall(request).execute()) {
            long latency = System.currentTimeMillis() - start;
            if (!response.isSuccessful()) {
                // Any HTTP status counts as reachable; the tier is left null.
                return new ConnectionTestResult(true, false, latency,
                        "Server returned HTTP " + response.code(), null);
            }

            String body = response.body() != null ? response.body().string() : "";
            boolean authenticated = false;
            String tier = null;
            try {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                // Authenticated only when the field exists and is true; a missing field or false
                // leaves it false.
                if (json.has("authenticated") && json.get("authenticated").getAsBoolean()) {
                    authenticated = true;
                }
                if (json.has("tier") && !json.get("tier").isJsonNull()) {
                    tier = json.get("tier").getAsString();
                }
            } catch (Exception e) {
                // Body was not valid JSON; treat as reachable but not authenticated.
            }

            String message = authenticated
                    ? "Connected and authenticated"
                    : "Connected but not authenticated";
            // A 2xx reply with an unreadable body still reports reachable, with no tier.
            return new ConnectionTestResult(true, authenticated, latency, message, tier);
        } catch (Exception e) {
            // Here latency is the time until the failure, which can be up to the 10-second
            // timeout.
            long latency = System.currentTimeMillis() - start;
            return new ConnectionTestResult(false, false, latency,
                    "Connection failed: " + e.getMessage(), null);
        }
    }
}
