package com.dalvatix.minecraft.service;

import com.dalvatix.libs.gson.JsonElement;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.minecraft.api.RtHttpClient;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Typed wrapper around {@code GET /wp-json/rt/v1/server/by-uuid/{uuid}/settings}.
 * Returns the per-server settings snapshot.
 *
 * <p>In-memory cache: successive {@link #fetchSettings()} calls within the configured
 * TTL window return the previously fetched value immediately instead of making a new
 * HTTP request.
 */
public final class ServerSettingsService extends RtHttpClient {
    /**
     * 300 000 ms is 5 minutes.
     */
    private static final long DEFAULT_CACHE_TTL_MS = 300_000L;

    private final String serverId;
    private final long cacheTtlMs;
    /**
     * Nothing locks around the fetch, so concurrent calls on a cold or expired cache may each
     * issue a GET. The last set() wins.
     */
    private final AtomicReference<CacheEntry> cache = new AtomicReference<>();

    public ServerSettingsService(String baseUrl, String apiKey, String serverId,
                                 OkHttpClient httpClient) {
        this(baseUrl, apiKey, serverId, httpClient, DEFAULT_CACHE_TTL_MS);
    }

    public ServerSettingsService(String baseUrl, String apiKey, String serverId,
                                 OkHttpClient httpClient, long cacheTtlMs) {
        super(baseUrl, apiKey, httpClient);
        this.serverId = serverId;
        this.cacheTtlMs = cacheTtlMs;
    }

    /** Flat, string-coerced snapshot of the per-server settings. Returns the cached
     *  value if still fresh. */
    public Map<String, String> fetchSettings() throws IOException {
        CacheEntry entry = cache.get();
        if (entry != null && !entry.isExpired(cacheTtlMs)) {
            return entry.settings;
        }
        JsonObject json = doGet("/wp-json/rt/v1/server/by-uuid/" + serverId + "/settings");
        Map<String, String> settings = parseSettings(json);
        // The timestamp is taken after the response arrives, so the TTL runs from receipt. If
        // doGet throws, the cache is left unchanged.
        cache.set(new CacheEntry(settings, System.currentTimeMillis()));
        return settings;
    }

    public void invalidateCache() {
        cache.set(null);
    }

    private static Map<String, String> parseSettings(JsonObject json) {
        JsonElement settingsEl = json.get("settings");
        // A missing, null or non-object "settings" gives an empty map, and that empty map is
        // cached too.
        if (settingsEl == null || settingsEl.isJsonNull() || !settingsEl.isJsonObject()) {
            return Collections.emptyMap();
        }
        JsonObject settingsObj = settingsEl.getAsJsonObject();
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : settingsObj.entrySet()) {
            JsonElement value = entry.getValue();
            // Null values are skipped, so such keys are absent rather than mapped to null.
            if (value.isJsonNull()) continue;
            // coerce scalars (bool/int/string) to strings; arrays/objects keep their JSON
            // representation so consumers can parse further if they care.
            if (value.isJsonPrimitive()) {
                map.put(entry.getKey(), value.getAsString());
            } else {
                map.put(entry.getKey(), value.toString());
            }
        }
        // The same map instance goes to every caller within the TTL, so it is made read-only.
        return Collections.unmodifiableMap(map);
    }

    private static final class CacheEntry {
        final Map<String, String> settings;
        final long fetchedAt;

        CacheEntry(Map<String, String> settings, long fetchedAt) {
            this.settings = settings;
            this.fetchedAt = fetchedAt;
        }

        boolean isExpired(long ttlMs) {
            // Strict comparison: an entry exactly cacheTtlMs old is still fresh. A negative TTL
            // makes every call refetch.
            return System.currentTimeMillis() - fetchedAt > ttlMs;
        }
    }
}
