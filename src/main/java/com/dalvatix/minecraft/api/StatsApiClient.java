/*
 * Fetches community statistics and flattens the nested "reports", "offenders", "subscription" and
 * "breakdown" objects into one StatsResponse. Each missing or non-object section is replaced by an
 * empty JsonObject, so its fields are looked up there instead of failing. The breakdown arrays go
 * through parseBreakdown to become name-to-count maps.
 */
package com.dalvatix.minecraft.api;

import com.dalvatix.libs.gson.JsonArray;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.minecraft.model.StatsResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client for the community stats endpoint.
 *
 * <p>Endpoint: {@code GET /wp-json/rt/v1/stats}</p>
 */
public final class StatsApiClient extends RtHttpClient {

    public StatsApiClient(String baseUrl, String apiKey, OkHttpClient httpClient) {
        super(baseUrl, apiKey, httpClient);
    }

    public StatsResponse fetchStats() throws IOException {
        JsonObject json = doGet("/wp-json/rt/v1/stats");

        JsonObject reports = json.has("reports") && json.get("reports").isJsonObject()
                ? json.getAsJsonObject("reports") : new JsonObject();

        JsonObject offenders = json.has("offenders") && json.get("offenders").isJsonObject()
                ? json.getAsJsonObject("offenders") : new JsonObject();

        JsonObject subscription = json.has("subscription") && json.get("subscription").isJsonObject()
                ? json.getAsJsonObject("subscription") : new JsonObject();

        // Both maps stay empty immutable maps when "breakdown" is absent or not an object.
        Map<String, Integer> byCategory = java.util.Collections.emptyMap();
        Map<String, Integer> bySource = java.util.Collections.emptyMap();
        if (json.has("breakdown") && json.get("breakdown").isJsonObject()) {
            JsonObject breakdown = json.getAsJsonObject("breakdown");
            byCategory = parseBreakdown(breakdown, "by_category", "category");
            bySource = parseBreakdown(breakdown, "by_source", "source");
        }

        return new StatsResponse(
                getIntOrZero(reports, "total"),
                getIntOrZero(reports, "pending"),
                getIntOrZero(reports, "accepted"),
                getIntOrZero(reports, "declined"),
                getIntOrZero(offenders, "total"),
                getIntOrZero(offenders, "high_risk"),
                byCategory,
                bySource,
                getStringOrEmpty(subscription, "tier"));
    }

    /**
     * Turns [{"category":"cheat","count":4},{"category":"spam","count":2}] into {cheat=4, spam=2},
     * keeping array order. Non-object items and entries with an empty name are skipped, and a
     * repeated name keeps its last count.
     */
    private static Map<String, Integer> parseBreakdown(JsonObject breakdown, String arrayKey, String nameKey) {
        if (!breakdown.has(arrayKey) || !breakdown.get(arrayKey).isJsonArray()) {
            return java.util.Collections.emptyMap();
        }
        JsonArray arr = breakdown.getAsJsonArray(arrayKey);
        if (arr.isEmpty()) {
            return java.util.Collections.emptyMap();
        }
        Map<String, Integer> map = new LinkedHashMap<>();
        for (var el : arr) {
            if (el.isJsonObject()) {
                JsonObject item = el.getAsJsonObject();
                String name = getStringOrEmpty(item, nameKey);
                int count = getIntOrZero(item, "count");
                if (!name.isEmpty()) {
                    map.put(name, count);
                }
            }
        }
        // The returned map is read-only, as are the empty maps returned above.
        return java.util.Collections.unmodifiableMap(map);
    }
}
