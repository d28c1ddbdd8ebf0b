package com.dalvatix.minecraft.api;

import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.minecraft.model.TrustScore;

import java.io.IOException;

/**
 * Client for the reporter trust score endpoint.
 *
 * <p>Endpoint: {@code GET /wp-json/rt/v1/reporter/{user_id}/trust}
 */
public final class TrustScoreApiClient extends RtHttpClient {

    public TrustScoreApiClient(String baseUrl, String apiKey, OkHttpClient httpClient) {
        super(baseUrl, apiKey, httpClient);
    }

    /**
     * Fetches the trust score for a user (by their RT user ID, not Minecraft username).
     * A missing trust score defaults to 1.0.
     *
     * @param userId the RT platform user ID
     * @return parsed trust score (never null)
     * @throws IOException if the request fails
     */
    public TrustScore fetchTrustScore(long userId) throws IOException {
        // userId goes into the path unchecked. Here an empty object yields a score of 1.0, flagged
        // false and 0 reports, so a missing score reads as full trust.
        JsonObject json = doGet("/wp-json/rt/v1/reporter/" + userId + "/trust");
        return new TrustScore(
                getFloatOrDefault(json, "trust_score", 1.0f),
                getBoolOrFalse(json, "flagged"),
                getIntOrZero(json, "total_reports"));
    }
}
