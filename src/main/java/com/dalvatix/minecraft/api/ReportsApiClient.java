/*
 * Fetches reviewer report lists and single reports and maps their JSON into ReportsResponse,
 * ReportSummary and ReportDetail. The list call builds its query string and runs the request
 * itself with the inherited baseUrl, apiKey and httpClient. It adds a status filter only when
 * whitelisted, plus the community code held as instance state by setCommunityCode. The detail call
 * goes through doGet and unwraps an optional "report" object. Both parsers read the high-risk flag
 * the same way.
 */
package com.dalvatix.minecraft.api;

import com.dalvatix.libs.gson.JsonArray;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.libs.okhttp3.Request;
import com.dalvatix.libs.okhttp3.Response;
import com.dalvatix.minecraft.model.ReportDetail;
import com.dalvatix.minecraft.model.ReportSummary;
import com.dalvatix.minecraft.model.ReportsResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client for reviewer-facing report endpoints.
 *
 * <ul>
 *   <li>{@code GET /wp-json/rt/v1/reports/list}    — paginated report list</li>
 *   <li>{@code GET /wp-json/rt/v1/reports/{id}}    — single report detail</li>
 * </ul>
 */
public final class ReportsApiClient extends RtHttpClient {

    /**
     * Only these status filters are sent. Any other value, including a differently cased one, is
     * dropped silently and the list comes back unfiltered.
     */
    private static final java.util.Set<String> VALID_STATUS_FILTERS =
            java.util.Set.of("pending", "accepted", "declined", "archived");

    /**
     * Once set, it is appended to every later list request until it is changed; null or empty
     * means no community_code parameter is sent.
     */
    private String communityCode;

    public ReportsApiClient(String baseUrl, String apiKey, OkHttpClient httpClient) {
        super(baseUrl, apiKey, httpClient);
    }

    /**
     * Fetches a paginated list of reports without a status filter.
     */
    public ReportsResponse fetchReports(int page, int perPage) throws IOException {
        return fetchReports(page, perPage, null);
    }

    public void setCommunityCode(String communityCode) {
        this.communityCode = communityCode;
    }

    public ReportsResponse fetchReports(int page, int perPage, String statusFilter) throws IOException {
        // "scope=own" is always sent. Page 2, perPage 10, filter "pending" and community "AB" give
        // "...list?page=2&per_page=10&scope=own&status=pending&community_code=AB".
        String path = "/wp-json/rt/v1/reports/list?page=" + page + "&per_page=" + perPage + "&scope=own";
        if (statusFilter != null && !statusFilter.isEmpty() && VALID_STATUS_FILTERS.contains(statusFilter)) {
            path += "&status=" + java.net.URLEncoder.encode(statusFilter,
                    java.nio.charset.StandardCharsets.UTF_8);
        }
        if (communityCode != null && !communityCode.isEmpty()) {
            path += "&community_code=" + java.net.URLEncoder.encode(communityCode,
                    java.nio.charset.StandardCharsets.UTF_8);
        }

        Request request = new Request.Builder()
                .url(baseUrl + path)
                .header("X-RT-API-Key", apiKey)
                .get()
                .build();

        try (Response response = httpClient.newCall(request).execute()) {
            // A missing body becomes an empty string, so parseBodyOrThrow always receives both the
            // response and a non-null body.
            String body = response.body() != null ? response.body().string() : "";
            JsonObject json = parseBodyOrThrow(response, body);

            List<ReportSummary> reports = new ArrayList<>();
            // Gson returns null here for an absent key, so a reply with no "reports" yields an
            // empty list.
            JsonArray reportsArray = json.getAsJsonArray("reports");
            if (reportsArray != null) {
                for (var el : reportsArray) {
                    reports.add(parseReportSummary(el.getAsJsonObject()));
                }
            }

            // Without pagination, or when the server reports 0, the result claims one page and
            // echoes the requested page. Page 3 with {"total_pages":0,"page":0} gives totalPages 1
            // and currentPage 3.
            int totalPages = 1;
            int currentPage = page;
            if (json.has("pagination") && json.get("pagination").isJsonObject()) {
                JsonObject pagination = json.getAsJsonObject("pagination");
                totalPages = getIntOrZero(pagination, "total_pages");
                if (totalPages == 0) totalPages = 1;
                currentPage = getIntOrZero(pagination, "page");
                if (currentPage == 0) currentPage = page;
            }

            return new ReportsResponse(Collections.unmodifiableList(reports), totalPages, currentPage);
        }
    }

    /**
     * Fetches full details for a single report, including evidence URLs,
     * reviewer notes and claimedBy.
     */
    public ReportDetail fetchReport(long reportId) throws IOException {
        // Unwraps a "report" wrapper if present; otherwise the top-level object is read as the
        // report.
        JsonObject json = doGet("/wp-json/rt/v1/reports/" + reportId);
        if (json.has("report") && json.get("report").isJsonObject()) {
            json = json.getAsJsonObject("report");
        }
        return parseReportDetail(json);
    }

    // --- Parsing ---

    private ReportSummary parseReportSummary(JsonObject obj) {
        // The high-risk flag is true only for a present, non-null value whose string form is "1"
        // or "true" in any case. JSON true, the number 1 and the strings "1" or "TRUE" all count.
        return new ReportSummary(
                getLongOrZero(obj, "id"),
                getLongOrZero(obj, "reporter_id"),
                getStringOrEmpty(obj, "offender_username"),
                getStringOrEmpty(obj, "category"),
                getStringOrEmpty(obj, "status"),
                getStringOrEmpty(obj, "description"),
                getStringOrEmpty(obj, "created_at"),
                getStringOrEmpty(obj, "priority"),
                getLongOrZero(obj, "reviewer_id"),
                getStringOrEmpty(obj, "reviewer_name"),
                obj.has("offender_is_high_risk") && !obj.get("offender_is_high_risk").isJsonNull()
                        && (obj.get("offender_is_high_risk").getAsString().equals("1")
                            || obj.get("offender_is_high_risk").getAsString().equalsIgnoreCase("true"))
        );
    }

    private ReportDetail parseReportDetail(JsonObject obj) {
        List<String> evidence = new ArrayList<>();
        // Evidence arrives either as a JSON array or as a string holding a JSON array;
        // "[\"a.png\"]" gives one entry. A string that fails to parse or is not an array leaves
        // the list empty, and null elements are skipped.
        if (obj.has("evidence") && !obj.get("evidence").isJsonNull()) {
            var evidenceEl = obj.get("evidence");
            JsonArray evidenceArray = null;
            if (evidenceEl.isJsonArray()) {
                evidenceArray = evidenceEl.getAsJsonArray();
            } else if (evidenceEl.isJsonPrimitive() && evidenceEl.getAsJsonPrimitive().isString()) {
                try {
                    var parsed = com.dalvatix.libs.gson.JsonParser.parseString(evidenceEl.getAsString());
                    if (parsed.isJsonArray()) evidenceArray = parsed.getAsJsonArray();
                } catch (Exception ignored) {}
            }
            if (evidenceArray != null) {
                for (var el : evidenceArray) {
                    if (!el.isJsonNull()) evidence.add(el.getAsString());
                }
            }
        }

        return new ReportDetail(
                getLongOrZero(obj, "id"),
                getLongOrZero(obj, "reporter_id"),
                getStringOrEmpty(obj, "offender_username"),
                getStringOrEmpty(obj, "category"),
                getStringOrEmpty(obj, "status"),
                getStringOrEmpty(obj, "priority"),
                getStringOrEmpty(obj, "claimed_by"),
                getStringOrEmpty(obj, "description"),
                getStringOrEmpty(obj, "game_name"),
                getStringOrEmpty(obj, "community_code"),
                Collections.unmodifiableList(evidence),
                getStringOrEmpty(obj, "reviewer_notes"),
                getStringOrEmpty(obj, "created_at"),
                getStringOrEmpty(obj, "updated_at"),
                obj.has("offender_is_high_risk") && !obj.get("offender_is_high_risk").isJsonNull()
                        && (obj.get("offender_is_high_risk").getAsString().equals("1")
                            || obj.get("offender_is_high_risk").getAsString().equalsIgnoreCase("true"))
        );
    }

}
