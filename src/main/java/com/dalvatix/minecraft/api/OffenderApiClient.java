/*
 * Looks up one player's offender record by username and turns the JSON reply into an
 * OffenderProfile with an optional SanctionSummary. fetchOffender sends the GET through the
 * inherited doGet. It accepts both a flat reply and one wrapped in an "offender" object, then
 * hands that object to parseSanctions for the nested sanction counts.
 */
package com.dalvatix.minecraft.api;

import com.dalvatix.libs.gson.JsonArray;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.minecraft.model.OffenderProfile;
import com.dalvatix.minecraft.model.SanctionSummary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Client for the offender lookup endpoint.
 *
 * <p>Endpoint: {@code GET /wp-json/rt/v1/offenders/{username}}</p>
 */
public final class OffenderApiClient extends RtHttpClient {

    public OffenderApiClient(String baseUrl, String apiKey, OkHttpClient httpClient) {
        super(baseUrl, apiKey, httpClient);
    }

    /**
     * Fetches the offender profile for the given username.
     *
     * @param username Minecraft username
     * @return parsed profile, or null if the response reports {@code found=false}
     * @throws IOException if the request fails
     */
    public OffenderProfile fetchOffender(String username) throws IOException {
        // URLEncoder does form encoding, which turns a space into "+", and a path segment does not
        // read "+" as a space. Swapping it for "%20" handles this: "Steve Jr" becomes
        // "Steve%20Jr". A literal "+" in a name is already encoded as "%2B" and is left alone.
        String encoded = java.net.URLEncoder.encode(username, java.nio.charset.StandardCharsets.UTF_8)
                .replace("+", "%20");
        JsonObject o = doGet("/wp-json/rt/v1/offenders/" + encoded);

        // Null is returned only when "found" is present and not true; a reply without "found" is
        // parsed as a profile.
        if (!getBoolOrFalse(o, "found") && o.has("found")) {
            return null;
        }

        if (o.has("offender") && o.get("offender").isJsonObject()) {
            o = o.getAsJsonObject("offender");
        }

        List<String> aliases = new ArrayList<>();
        if (o.has("aliases") && o.get("aliases").isJsonArray()) {
            JsonArray arr = o.getAsJsonArray("aliases");
            for (var el : arr) {
                if (!el.isJsonNull()) aliases.add(el.getAsString());
            }
        }

        // Falls back to the normalized name when "username" yields an empty string.
        String displayUsername = getStringOrEmpty(o, "username");
        if (displayUsername.isEmpty()) {
            displayUsername = getStringOrEmpty(o, "username_normalized");
        }

        // The community count prefers "communities_reported_in" and reads "unique_reporters" only
        // when that key is absent. The alias list is copied into an immutable list.
        return new OffenderProfile(
                getLongOrZero(o, "id"),
                displayUsername,
                getStringOrEmpty(o, "display_name"),
                getIntOrZero(o, "total_reports"),
                o.has("communities_reported_in")
                        ? getIntOrZero(o, "communities_reported_in")
                        : getIntOrZero(o, "unique_reporters"),
                getBoolOrFalse(o, "is_high_risk"),
                getStringOrDefault(o, "first_reported", null),
                getStringOrDefault(o, "last_reported", null),
                List.copyOf(aliases),
                parseSanctions(o));
    }

    /**
     * Returns null when "sanctions" or its "summary" is missing or not an object. A missing
     * "counts" object is replaced by an empty one, so the four count lookups read from an empty
     * object instead of failing. Total and the active flags still come from summary.
     */
    private static SanctionSummary parseSanctions(JsonObject offender) {
        if (!offender.has("sanctions") || !offender.get("sanctions").isJsonObject()) return null;
        JsonObject sanctions = offender.getAsJsonObject("sanctions");
        if (!sanctions.has("summary") || !sanctions.get("summary").isJsonObject()) return null;

        JsonObject summary = sanctions.getAsJsonObject("summary");
        JsonObject counts = summary.has("counts") && summary.get("counts").isJsonObject()
                ? summary.getAsJsonObject("counts")
                : new JsonObject();

        return new SanctionSummary(
                getIntOrZero(counts, "warn"),
                getIntOrZero(counts, "mute"),
                getIntOrZero(counts, "kick"),
                getIntOrZero(counts, "ban"),
                getIntOrZero(summary, "total"),
                getBoolOrFalse(summary, "active_mute"),
                getBoolOrFalse(summary, "active_ban"));
    }
}
