package com.dalvatix.minecraft.api;

import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.minecraft.model.SanctionRecord;

import java.io.IOException;

/**
 * Client for the sanction submission endpoint.
 *
 * <p>Endpoint: {@code POST /wp-json/rt/v1/offenders/{username}/sanctions}
 */
public final class SanctionApiClient extends RtHttpClient {

    public SanctionApiClient(String baseUrl, String apiKey, OkHttpClient httpClient) {
        super(baseUrl, apiKey, httpClient);
    }

    /**
     * Submits a sanction to the API.
     *
     * @param record the sanction data
     * @return the created sanction_id, or 0 if the response has none
     * @throws IOException if the request fails
     */
    public long submitSanction(SanctionRecord record) throws IOException {
        // Same form-to-path encoding as the offender lookup: a space becomes "%20" rather than
        // "+".
        String encoded = java.net.URLEncoder.encode(record.username(), java.nio.charset.StandardCharsets.UTF_8)
                .replace("+", "%20");
        JsonObject body = buildBody(record);
        JsonObject response = doPost("/wp-json/rt/v1/offenders/" + encoded + "/sanctions", body);
        // 0 stands for "no sanction_id in the response", not a failure. Errors surface as
        // IOException.
        return getLongOrZero(response, "sanction_id");
    }

    /**
     * reason and moderator_name are omitted when null or blank, and duration_seconds when null.
     * is_permanent, external_source and external_id are always sent, and a null String is written
     * as JSON null.
     */
    static JsonObject buildBody(SanctionRecord record) {
        JsonObject body = new JsonObject();
        body.addProperty("action", record.action());
        if (record.reason() != null && !record.reason().isBlank()) {
            body.addProperty("reason", record.reason());
        }
        if (record.moderatorName() != null && !record.moderatorName().isBlank()) {
            body.addProperty("moderator_name", record.moderatorName());
        }
        body.addProperty("is_permanent", record.isPermanent());
        if (record.durationSeconds() != null) {
            body.addProperty("duration_seconds", record.durationSeconds());
        }
        body.addProperty("external_source", record.externalSource());
        body.addProperty("external_id", record.externalId());
        return body;
    }
}
