/*
 * Posts report payloads as JSON to the configured report URL, either asynchronously through
 * ApiCallback or synchronously as a SyncResult. Both paths share normalizeUrl, the Gson
 * serializer, the API key header and the one OkHttpClient built in the constructor. On success
 * they take the report id and claim URL from a "report" object. On failure they log the body and
 * build a message from its "message" and "code". Only the synchronous path extracts a retry delay
 * for 429 replies, and close shuts down the shared client's dispatcher and pool.
 */
package com.dalvatix.minecraft.api;

import com.dalvatix.libs.gson.Gson;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.gson.JsonParser;
import com.dalvatix.libs.okhttp3.Call;
import com.dalvatix.libs.okhttp3.Callback;
import com.dalvatix.libs.okhttp3.MediaType;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.libs.okhttp3.Request;
import com.dalvatix.libs.okhttp3.RequestBody;
import com.dalvatix.libs.okhttp3.Response;
import com.dalvatix.minecraft.config.PluginConfig;
import com.dalvatix.minecraft.model.ApiReportPayload;
import com.dalvatix.minecraft.util.LogSanitizer;

import java.io.IOException;
import java.time.Duration;

public final class RtApiClient {

    /**
     * Media type given to RequestBody.create; both submit methods also set the Content-Type header
     * explicitly.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String baseUrl;
    private final String reportPath;
    private final String apiKey;
    private final java.util.logging.Logger logger;
    private final OkHttpClient httpClient;
    private final Gson gson;

    public RtApiClient(PluginConfig config, java.util.logging.Logger logger) {
        // Reads every setting from the config once, so later config changes do not reach this
        // instance.
        this(config.getBaseUrl(), config.getReportPath(), config.getApiKey(), config.getTimeoutSeconds(), logger);
    }

    public RtApiClient(String baseUrl, String reportPath, String apiKey, int timeoutSeconds, java.util.logging.Logger logger) {
        this.baseUrl = baseUrl;
        this.reportPath = reportPath;
        this.apiKey = apiKey;
        this.logger = logger;
        this.gson = new Gson();
        // The same timeoutSeconds bounds connecting, each read and write, and the whole call
        // including the body; in OkHttp a value of 0 disables a timeout.
        this.httpClient = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofSeconds(timeoutSeconds))
            .readTimeout(Duration.ofSeconds(timeoutSeconds))
            .writeTimeout(Duration.ofSeconds(timeoutSeconds))
            .callTimeout(Duration.ofSeconds(timeoutSeconds))
            .build();
    }

    /**
     * Returns the instance itself, so closing this client also affects every caller holding it.
     */
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public void submitReport(ApiReportPayload payload, ApiCallback callback) {
        String url = normalizeUrl(baseUrl, reportPath);
        String json = gson.toJson(payload);

        Request request = new Request.Builder()
            .url(url)
            .header("X-RT-API-Key", apiKey)
            .header("Content-Type", "application/json")
            .post(RequestBody.create(json, JSON))
            .build();

        // enqueue returns at once, and both callback methods run on OkHttp's dispatcher thread
        // rather than the caller's.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                logger.warning("DalvaTix API request failed: " + e.getMessage());
                // A transport failure has no HTTP status, so the callback receives 0 with a null
                // id and claim URL.
                callback.onComplete(false, "Request failed", 0, null, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every exit, including the early return
                // after a failed body read.
                try (response) {
                    int statusCode = response.code();
                    boolean success = response.isSuccessful();
                    String message = fallbackMessage(response.message(), statusCode);
                    Long reportId = null;
                    String responseBody;
                    try {
                        responseBody = response.body() != null ? response.body().string() : "";
                    } catch (IOException e) {
                        logger.warning("DalvaTix API response body read failed: " + e.getMessage());
                        // Reports failure even for a 2xx status, because the body that would carry
                        // the report id could not be read.
                        callback.onComplete(false, "Response body read failed: " + e.getMessage(), statusCode, null, null);
                        return;
                    }
                    String claimUrl = null;

                    // An unparseable success body is only logged at fine level; success stays true
                    // and reportId or claimUrl stay null.
                    if (success) {
                        try {
                            if (!responseBody.isEmpty()) {
                                JsonObject parsed = JsonParser.parseString(responseBody).getAsJsonObject();
                                if (parsed.has("report") && parsed.get("report").isJsonObject()) {
                                    JsonObject report = parsed.get("report").getAsJsonObject();
                                    if (report.has("id")) {
                                        reportId = report.get("id").getAsLong();
                                    }
                                    if (report.has("claim_url") && !report.get("claim_url").isJsonNull()) {
                                        claimUrl = report.get("claim_url").getAsString();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.fine("Could not parse report ID from response: " + e.getMessage());
                        }
                    } else {
                        // A body of {"code":"rate_limited","message":"Slow down"} gives
                        // "[rate_limited] Slow down". With only "code", the prefix goes before the
                        // HTTP reason phrase, and a non-JSON body keeps that phrase.
                        logger.warning("DalvaTix API returned status " + statusCode + ": " + LogSanitizer.sanitize(responseBody));
                        try {
                            if (!responseBody.isEmpty()) {
                                JsonObject errorJson = JsonParser.parseString(responseBody).getAsJsonObject();
                                if (errorJson.has("message")) {
                                    message = errorJson.get("message").getAsString();
                                }
                                if (errorJson.has("code")) {
                                    message = "[" + errorJson.get("code").getAsString() + "] " + message;
                                }
                            }
                        } catch (Exception ignored) {}
                    }

                    callback.onComplete(success, message, statusCode, reportId, claimUrl);
                }
            }
        });
    }

    /**
     * HTTP/2 replies carry no reason phrase, so a null or blank one becomes "HTTP <status>"; a 404
     * gives "HTTP 404".
     */
    private static String fallbackMessage(String responseMessage, int statusCode) {
        if (responseMessage == null || responseMessage.isBlank()) {
            return "HTTP " + statusCode;
        }
        return responseMessage;
    }

    private String normalizeUrl(String baseUrl, String reportPath) {
        String left = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        String right = reportPath.startsWith("/") ? reportPath : "/" + reportPath;
        return left + right;
    }

    /**
     * Synchronous variant of {@link #submitReport}. Blocks the calling thread until the API
     * responds.
     */
    public SyncResult submitReportSync(ApiReportPayload payload) {
        String url = normalizeUrl(baseUrl, reportPath);
        String json = gson.toJson(payload);

        Request request = new Request.Builder()
            .url(url)
            .header("X-RT-API-Key", apiKey)
            .header("Content-Type", "application/json")
            .post(RequestBody.create(json, JSON))
            .build();

        try (Response response = httpClient.newCall(request).execute()) {
            int statusCode = response.code();
            boolean success = response.isSuccessful();
            String message = fallbackMessage(response.message(), statusCode);
            Long reportId = null;
            long retryAfterSeconds = 0;
            // Unlike the async path, a failed body read here reaches the outer IOException handler
            // and returns status 0, even though a response arrived.
            String responseBody = response.body() != null ? response.body().string() : "";
            String claimUrl = null;

            if (success) {
                try {
                    if (!responseBody.isEmpty()) {
                        JsonObject parsed = JsonParser.parseString(responseBody).getAsJsonObject();
                        if (parsed.has("report") && parsed.get("report").isJsonObject()) {
                            JsonObject report = parsed.get("report").getAsJsonObject();
                            if (report.has("id")) {
                                reportId = report.get("id").getAsLong();
                            }
                            if (report.has("claim_url") && !report.get("claim_url").isJsonNull()) {
                                claimUrl = report.get("claim_url").getAsString();
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.fine("Could not parse report ID from response: " + e.getMessage());
                }
            } else {
                logger.warning("DalvaTix API returned status " + statusCode + ": " + LogSanitizer.sanitize(responseBody));
                try {
                    if (!responseBody.isEmpty()) {
                        JsonObject errorJson = JsonParser.parseString(responseBody).getAsJsonObject();
                        if (errorJson.has("message")) {
                            message = errorJson.get("message").getAsString();
                        }
                        if (errorJson.has("code")) {
                            message = "[" + errorJson.get("code").getAsString() + "] " + message;
                        }
                        // For 429 only, a non-null "retry_after" in the body is read first.
                        if (statusCode == 429 && errorJson.has("retry_after") && !errorJson.get("retry_after").isJsonNull()) {
                            retryAfterSeconds = errorJson.get("retry_after").getAsLong();
                        }
                    }
                } catch (Exception ignored) {}
                // The Retry-After header is consulted only when the body left the delay at 0 or
                // below. It must be whole seconds: "30" gives 30, while an HTTP-date fails to
                // parse and leaves 0.
                if (statusCode == 429 && retryAfterSeconds <= 0) {
                    String hdr = response.header("Retry-After");
                    if (hdr != null && !hdr.isBlank()) {
                        try {
                            retryAfterSeconds = Long.parseLong(hdr.trim());
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }

            return new SyncResult(success, message, statusCode, reportId, retryAfterSeconds, claimUrl);
        } catch (IOException e) {
            logger.warning("DalvaTix API sync request failed: " + e.getMessage());
            // The short constructor gives retryAfterSeconds 0 and no claim URL.
            return new SyncResult(false, e.getMessage(), 0, null);
        }
    }

    /**
     * Shuts down the dispatcher's executor so no new asynchronous calls can run, and evicts idle
     * pooled connections.
     */
    public void close() {
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
    }

    @FunctionalInterface
    public interface ApiCallback {
        /**
         * statusCode is 0 when no HTTP response was received; reportId and claimUrl are null
         * unless a success body supplied them.
         */
        void onComplete(boolean success, String message, int statusCode, Long reportId, String claimUrl);
    }
}
