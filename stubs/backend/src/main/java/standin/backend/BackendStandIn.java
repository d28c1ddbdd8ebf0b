package standin.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in: a small working replacement of the plug-in's web backend. It listens on 127.0.0.1,
 * serves the /wp-json/rt/v1/ endpoints the plug-in calls plus the claim and activation pages a
 * person uses in a browser, and computes every answer from what it has stored in its state file.
 * Every account is unpaid (tier "free").
 */
public final class BackendStandIn {

    static final String API = "/wp-json/rt/v1";
    /** The only tier this stand-in gives: neither rt_moderator nor rt_admin. */
    static final String TIER = "free";
    private static final String ALPHANUM = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Gson gson = new GsonBuilder().setPrettyPrinting()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
    private final SecureRandom random = new SecureRandom();
    private final Path statePath;
    private final State state;
    private final HttpServer server;
    private final Map<String, List<Long>> reportTimesByKey = new ConcurrentHashMap<>();

    private BackendStandIn(int port, Path statePath) throws IOException {
        this.statePath = statePath;
        this.state = Files.exists(statePath)
                ? gson.fromJson(Files.readString(statePath), State.class) : new State();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
    }

    /** Starts the stand-in on a port (0 picks a free one), with its state kept in a JSON file. */
    public static BackendStandIn start(int port, Path statePath) throws IOException {
        BackendStandIn backend = new BackendStandIn(port, statePath);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        int port = 8085;
        Path statePath = Path.of("backend-state.json");
        boolean mint = false;
        String mintCommunity = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--state" -> statePath = Path.of(args[++i]);
                case "--mint-setup-token" -> {
                    mint = true;
                    if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                        mintCommunity = args[++i];
                    }
                }
                default -> {
                    System.err.println("Usage: --port N --state FILE [--mint-setup-token [RT-XXXXXX]]");
                    System.exit(2);
                }
            }
        }
        BackendStandIn backend = start(port, statePath);
        System.out.println("Backend stand-in listening on " + backend.url() + " (state: " + statePath + ")");
        System.out.println("Activation page: " + backend.url() + "/activate");
        if (mint) {
            String[] minted = backend.mintSetupToken(mintCommunity);
            System.out.println("Setup token for " + minted[1] + ": " + minted[0]);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** A one-time setup token for a community (a new one when null); returns {token, community code}. */
    public synchronized String[] mintSetupToken(String communityCode) {
        State.Community community = communityCode == null ? null : community(communityCode);
        if (community == null) {
            community = newCommunity(communityCode);
        }
        State.SetupToken token = new State.SetupToken();
        token.token = "rtsetup_" + randomText(24).toLowerCase(Locale.ROOT);
        token.communityCode = community.code;
        state.setupTokens.add(token);
        save();
        return new String[] {token.token, community.code};
    }

    // ---- Dispatch ----

    private record Answer(int status, String contentType, String body, Map<String, String> headers) {
        static Answer json(int status, Object body) {
            return new Answer(status, "application/json; charset=utf-8", String.valueOf(body), Map.of());
        }

        static Answer html(String body) {
            return new Answer(200, "text/html; charset=utf-8", "<!doctype html><html><body style=\"font-family:sans-serif\">"
                    + body + "</body></html>", Map.of());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = route(exchange);
        } catch (RuntimeException e) {
            answer = error(400, "bad_request", "Malformed request: " + e.getMessage());
        }
        byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.contentType());
        answer.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(answer.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m;

        // Pages a person opens in a browser.
        if (path.equals("/activate")) {
            return method.equals("POST") ? claimDeviceCode(form(body)) : Answer.html(activationForm(""));
        }
        if ((m = match("/claim/([A-Za-z0-9]+)", path)) != null) {
            return method.equals("POST") ? completeClaim(m.group(1), form(body)) : claimPage(m.group(1), "");
        }

        // Endpoints without an API key.
        if (method.equals("POST") && path.equals(API + "/activate/request")) {
            return requestDeviceCode();
        }
        if (method.equals("GET") && (m = match(API + "/activate/poll/([A-Za-z0-9]+)", path)) != null) {
            return pollDeviceCode(m.group(1));
        }
        if (method.equals("POST") && path.equals(API + "/setup/activate")) {
            return exchangeSetupToken(JsonParser.parseString(body).getAsJsonObject());
        }
        String key = exchange.getRequestHeaders().getFirst("X-RT-API-Key");
        State.Community community = communityByKey(key);
        if (method.equals("GET") && path.equals(API + "/health")) {
            JsonObject health = new JsonObject();
            health.addProperty("status", "ok");
            health.addProperty("authenticated", community != null);
            if (community != null) {
                health.addProperty("tier", TIER);
            }
            return Answer.json(200, health);
        }
        if (!path.startsWith(API + "/")) {
            return error(404, "rest_no_route", "No route was found matching the URL and request method.");
        }
        if (community == null) {
            return key == null || key.isBlank()
                    ? error(401, "rest_missing_api_key", "An API key is required (X-RT-API-Key).")
                    : error(401, "rest_invalid_api_key", "The API key is not valid.");
        }

        // Endpoints of a community, found by its API key.
        if (method.equals("POST") && path.equals(API + "/report")) {
            return submitReport(community, key, JsonParser.parseString(body).getAsJsonObject());
        }
        if (method.equals("GET") && path.equals(API + "/reports/list")) {
            return listReports(community, query);
        }
        if (method.equals("GET") && (m = match(API + "/reports/(\\d+)", path)) != null) {
            return reportDetail(community, Long.parseLong(m.group(1)));
        }
        if (method.equals("GET") && (m = match(API + "/offenders/([^/]+)", path)) != null) {
            return offender(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8));
        }
        if (method.equals("POST") && (m = match(API + "/offenders/([^/]+)/sanctions", path)) != null) {
            return addSanction(community, URLDecoder.decode(m.group(1), StandardCharsets.UTF_8),
                    JsonParser.parseString(body).getAsJsonObject());
        }
        if (method.equals("GET") && path.equals(API + "/stats")) {
            return stats(community);
        }
        if (method.equals("GET") && (m = match(API + "/reporter/(\\d+)/trust", path)) != null) {
            return trust(Long.parseLong(m.group(1)));
        }
        if (method.equals("GET") && path.equals(API + "/subscription")) {
            JsonObject subscription = new JsonObject();
            subscription.addProperty("user_id", community.ownerUserId);
            subscription.addProperty("tier", TIER);
            subscription.addProperty("status", "inactive");
            JsonObject answer = new JsonObject();
            answer.add("subscription", subscription);
            return Answer.json(200, answer);
        }
        if (method.equals("GET") && path.equals(API + "/categories")) {
            return Answer.json(200, gson.toJsonTree(Map.of("categories", state.categories)));
        }
        if (method.equals("GET") && (m = match(API + "/server/by-uuid/([^/]+)/settings", path)) != null) {
            for (State.ServerEntry entry : community.servers) {
                if (entry.id.equals(m.group(1))) {
                    return Answer.json(200, gson.toJsonTree(Map.of("server_id", entry.id, "settings", entry.settings)));
                }
            }
            return error(404, "server_not_found", "No server with that id in this community.");
        }
        return error(404, "rest_no_route", "No route was found matching the URL and request method.");
    }

    // ---- Reports ----

    private synchronized Answer submitReport(State.Community community, String key, JsonObject payload) {
        String idempotencyKey = text(payload, "idempotency_key");
        for (State.Report existing : state.reports) {
            if (idempotencyKey != null && idempotencyKey.equals(existing.idempotencyKey)
                    && existing.communityCode.equals(community.code)) {
                return Answer.json(200, reportCreated(existing));
            }
        }
        String reporter = text(payload, "reporter");
        if (reporter == null || reporter.isBlank()) {
            return error(400, "missing_reporter", "The report names no reporter.");
        }
        String communityCode = text(payload, "community_code");
        if (communityCode != null && !communityCode.equals(community.code)) {
            return error(403, "community_mismatch", "The report's community_code is not this API key's community.");
        }
        long now = System.currentTimeMillis();
        List<Long> times = reportTimesByKey.computeIfAbsent(key, k -> new ArrayList<>());
        times.removeIf(t -> now - t >= 60_000L);
        if (times.size() >= state.reportRateLimitPerMinute) {
            long retryAfter = times.isEmpty() ? 60L : Math.max(1L, (60_000L - (now - times.get(0)) + 999L) / 1000L);
            JsonObject limited = new JsonObject();
            limited.addProperty("code", "rate_limited");
            limited.addProperty("message", "Too many reports; try again later.");
            limited.addProperty("retry_after", retryAfter);
            return new Answer(429, "application/json; charset=utf-8", limited.toString(),
                    Map.of("Retry-After", String.valueOf(retryAfter)));
        }
        times.add(now);

        State.Report report = new State.Report();
        report.id = state.nextId++;
        report.communityCode = community.code;
        report.offenderUsername = text(payload, "offender_username");
        report.category = text(payload, "category");
        report.description = text(payload, "description");
        report.gameName = text(payload, "game_name");
        report.reporter = reporter;
        report.reporterId = userByName(reporter).id;
        report.sourcePlatform = text(payload, "source_platform");
        report.sourceId = text(payload, "source_id");
        if (payload.has("evidence_urls") && payload.get("evidence_urls").isJsonArray()) {
            for (JsonElement url : payload.getAsJsonArray("evidence_urls")) {
                report.evidence.add(url.getAsString());
            }
        }
        report.idempotencyKey = idempotencyKey;
        report.claimToken = randomText(20);
        report.createdAt = Instant.now().toString();
        report.updatedAt = report.createdAt;
        state.reports.add(report);
        save();
        return Answer.json(201, reportCreated(report));
    }

    private JsonObject reportCreated(State.Report report) {
        JsonObject created = new JsonObject();
        created.addProperty("id", report.id);
        created.addProperty("status", report.status);
        created.addProperty("claim_url", url() + "/claim/" + report.claimToken);
        JsonObject answer = new JsonObject();
        answer.add("report", created);
        return answer;
    }

    private synchronized Answer listReports(State.Community community, Map<String, String> query) {
        String code = query.get("community_code");
        if (code != null && !code.equals(community.code)) {
            return error(403, "community_mismatch", "community_code is not this API key's community.");
        }
        int page = Math.max(1, parseInt(query.get("page"), 1));
        int perPage = Math.min(100, Math.max(1, parseInt(query.get("per_page"), 20)));
        String status = query.get("status");
        List<State.Report> matching = new ArrayList<>();
        for (State.Report report : state.reports) {
            if (report.communityCode.equals(community.code) && (status == null || status.equals(report.status))) {
                matching.add(report);
            }
        }
        matching.sort(Comparator.comparingLong((State.Report r) -> r.id).reversed());
        int totalPages = Math.max(1, (matching.size() + perPage - 1) / perPage);
        JsonArray reports = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(matching.size(), page * perPage); i++) {
            reports.add(reportJson(matching.get(i), false));
        }
        JsonObject pagination = new JsonObject();
        pagination.addProperty("page", page);
        pagination.addProperty("per_page", perPage);
        pagination.addProperty("total", matching.size());
        pagination.addProperty("total_pages", totalPages);
        JsonObject answer = new JsonObject();
        answer.add("reports", reports);
        answer.add("pagination", pagination);
        return Answer.json(200, answer);
    }

    private synchronized Answer reportDetail(State.Community community, long id) {
        for (State.Report report : state.reports) {
            if (report.id == id && report.communityCode.equals(community.code)) {
                JsonObject answer = new JsonObject();
                answer.add("report", reportJson(report, true));
                return Answer.json(200, answer);
            }
        }
        return error(404, "report_not_found", "No report #" + id + " in this community.");
    }

    private JsonObject reportJson(State.Report report, boolean detail) {
        JsonObject json = new JsonObject();
        json.addProperty("id", report.id);
        json.addProperty("reporter_id", report.reporterId);
        json.addProperty("offender_username", report.offenderUsername);
        json.addProperty("category", report.category);
        json.addProperty("status", report.status);
        json.addProperty("description", report.description);
        json.addProperty("priority", report.priority);
        json.addProperty("created_at", report.createdAt);
        json.addProperty("offender_is_high_risk", report.offenderUsername != null
                && reportsAbout(report.offenderUsername).size() >= 5);
        if (detail) {
            json.addProperty("claimed_by", report.claimedBy);
            json.addProperty("game_name", report.gameName);
            json.addProperty("community_code", report.communityCode);
            json.add("evidence", gson.toJsonTree(report.evidence));
            json.addProperty("reviewer_notes", report.reviewerNotes);
            json.addProperty("updated_at", report.updatedAt);
        } else {
            json.addProperty("reviewer_id", report.reviewerId);
            json.addProperty("reviewer_name", report.reviewerName);
        }
        return json;
    }

    private List<State.Report> reportsAbout(String username) {
        List<State.Report> about = new ArrayList<>();
        for (State.Report report : state.reports) {
            if (report.offenderUsername != null && report.offenderUsername.equalsIgnoreCase(username)) {
                about.add(report);
            }
        }
        return about;
    }

    // ---- Claim page: the reporter completes the report ----

    private synchronized Answer claimPage(String token, String notice) {
        State.Report report = reportByClaim(token);
        if (report == null) {
            return Answer.html("<h1>Unknown or expired claim link</h1>");
        }
        StringBuilder options = new StringBuilder();
        for (State.Category category : state.categories) {
            options.append("<option value=\"").append(esc(category.key)).append("\"")
                    .append(category.key.equals(report.category) ? " selected" : "").append(">")
                    .append(esc(category.label)).append("</option>");
        }
        return Answer.html("<h1>Report #" + report.id + "</h1>" + notice
                + "<form method=\"post\">"
                + "<p>Player reported: <input name=\"offender_username\" value=\"" + esc(report.offenderUsername) + "\"></p>"
                + "<p>Category: <select name=\"category\">" + options + "</select></p>"
                + "<p>What happened:<br><textarea name=\"description\" rows=\"5\" cols=\"60\">" + esc(report.description) + "</textarea></p>"
                + "<p>Evidence links, one per line:<br><textarea name=\"evidence\" rows=\"4\" cols=\"60\">"
                + esc(String.join("\n", report.evidence)) + "</textarea></p>"
                + "<p><button type=\"submit\">Save report</button></p></form>");
    }

    private synchronized Answer completeClaim(String token, Map<String, String> fields) {
        State.Report report = reportByClaim(token);
        if (report == null) {
            return Answer.html("<h1>Unknown or expired claim link</h1>");
        }
        if (fields.get("offender_username") != null && !fields.get("offender_username").isBlank()) {
            report.offenderUsername = fields.get("offender_username").trim();
        }
        report.category = fields.getOrDefault("category", report.category);
        report.description = fields.getOrDefault("description", report.description);
        report.evidence.clear();
        for (String line : fields.getOrDefault("evidence", "").split("\\R")) {
            if (!line.isBlank()) {
                report.evidence.add(line.trim());
            }
        }
        report.updatedAt = Instant.now().toString();
        save();
        return claimPage(token, "<p><b>Saved.</b></p>");
    }

    private State.Report reportByClaim(String token) {
        for (State.Report report : state.reports) {
            if (token.equals(report.claimToken)) {
                return report;
            }
        }
        return null;
    }

    // ---- Offenders and sanctions ----

    private synchronized Answer offender(String username) {
        List<State.Report> about = reportsAbout(username);
        JsonObject answer = new JsonObject();
        if (about.isEmpty()) {
            answer.addProperty("found", false);
            return Answer.json(200, answer);
        }
        about.sort(Comparator.comparing(r -> r.createdAt));
        Set<Long> reporters = new LinkedHashSet<>();
        Set<String> spellings = new LinkedHashSet<>();
        for (State.Report report : about) {
            reporters.add(report.reporterId);
            spellings.add(report.offenderUsername);
        }
        String display = about.get(about.size() - 1).offenderUsername;
        spellings.remove(display);
        JsonObject counts = new JsonObject();
        for (String action : List.of("warn", "mute", "kick", "ban")) {
            counts.addProperty(action, 0);
        }
        int total = 0;
        boolean activeMute = false;
        boolean activeBan = false;
        for (State.Sanction sanction : state.sanctions) {
            if (!sanction.username.equalsIgnoreCase(username)) {
                continue;
            }
            total++;
            counts.addProperty(sanction.action, counts.get(sanction.action).getAsInt() + 1);
            boolean active = sanction.isPermanent || (sanction.durationSeconds != null
                    && Instant.parse(sanction.createdAt).plusSeconds(sanction.durationSeconds).isAfter(Instant.now()));
            activeMute |= active && sanction.action.equals("mute");
            activeBan |= active && sanction.action.equals("ban");
        }
        JsonObject summary = new JsonObject();
        summary.add("counts", counts);
        summary.addProperty("total", total);
        summary.addProperty("active_mute", activeMute);
        summary.addProperty("active_ban", activeBan);
        JsonObject sanctions = new JsonObject();
        sanctions.add("summary", summary);

        JsonObject profile = new JsonObject();
        profile.addProperty("id", userByName(display.toLowerCase(Locale.ROOT)).id);
        profile.addProperty("username", display);
        profile.addProperty("username_normalized", display.toLowerCase(Locale.ROOT));
        profile.addProperty("total_reports", about.size());
        profile.addProperty("unique_reporters", reporters.size());
        profile.addProperty("is_high_risk", about.size() >= 5);
        profile.addProperty("first_reported", about.get(0).createdAt);
        profile.addProperty("last_reported", about.get(about.size() - 1).createdAt);
        profile.add("aliases", gson.toJsonTree(spellings));
        profile.add("sanctions", sanctions);
        answer.addProperty("found", true);
        answer.add("offender", profile);
        return Answer.json(200, answer);
    }

    private synchronized Answer addSanction(State.Community community, String username, JsonObject body) {
        String action = text(body, "action");
        if (username.isBlank() || action == null || !List.of("warn", "mute", "kick", "ban").contains(action)) {
            return error(400, "invalid_sanction", "A sanction needs a username and an action of warn, mute, kick or ban.");
        }
        String source = text(body, "external_source");
        String externalId = text(body, "external_id");
        for (State.Sanction existing : state.sanctions) {
            if (externalId != null && externalId.equals(existing.externalId) && String.valueOf(source).equals(String.valueOf(existing.externalSource))
                    && existing.communityCode.equals(community.code)) {
                return Answer.json(200, gson.toJsonTree(Map.of("sanction_id", existing.id)));
            }
        }
        State.Sanction sanction = new State.Sanction();
        sanction.id = state.nextId++;
        sanction.communityCode = community.code;
        sanction.username = username;
        sanction.action = action;
        sanction.reason = text(body, "reason");
        sanction.moderatorName = text(body, "moderator_name");
        sanction.isPermanent = body.has("is_permanent") && body.get("is_permanent").getAsBoolean();
        sanction.durationSeconds = body.has("duration_seconds") && !body.get("duration_seconds").isJsonNull()
                ? body.get("duration_seconds").getAsInt() : null;
        sanction.externalSource = source;
        sanction.externalId = externalId;
        sanction.createdAt = Instant.now().toString();
        state.sanctions.add(sanction);
        save();
        return Answer.json(201, gson.toJsonTree(Map.of("sanction_id", sanction.id)));
    }

    // ---- Statistics and trust ----

    private synchronized Answer stats(State.Community community) {
        Map<String, Integer> byStatus = new LinkedHashMap<>();
        Map<String, Integer> byCategory = new LinkedHashMap<>();
        Map<String, Integer> bySource = new LinkedHashMap<>();
        Set<String> offenders = new LinkedHashSet<>();
        int total = 0;
        for (State.Report report : state.reports) {
            if (!report.communityCode.equals(community.code)) {
                continue;
            }
            total++;
            byStatus.merge(report.status, 1, Integer::sum);
            if (report.category != null) {
                byCategory.merge(report.category, 1, Integer::sum);
            }
            if (report.sourcePlatform != null) {
                bySource.merge(report.sourcePlatform, 1, Integer::sum);
            }
            if (report.offenderUsername != null) {
                offenders.add(report.offenderUsername.toLowerCase(Locale.ROOT));
            }
        }
        int highRisk = 0;
        for (String offender : offenders) {
            if (reportsAbout(offender).size() >= 5) {
                highRisk++;
            }
        }
        JsonObject reports = new JsonObject();
        reports.addProperty("total", total);
        for (String status : List.of("pending", "accepted", "declined")) {
            reports.addProperty(status, byStatus.getOrDefault(status, 0));
        }
        JsonObject offenderCounts = new JsonObject();
        offenderCounts.addProperty("total", offenders.size());
        offenderCounts.addProperty("high_risk", highRisk);
        JsonObject breakdown = new JsonObject();
        breakdown.add("by_category", countList(byCategory, "category"));
        breakdown.add("by_source", countList(bySource, "source"));
        JsonObject subscription = new JsonObject();
        subscription.addProperty("tier", TIER);
        JsonObject answer = new JsonObject();
        answer.add("reports", reports);
        answer.add("offenders", offenderCounts);
        answer.add("breakdown", breakdown);
        answer.add("subscription", subscription);
        return Answer.json(200, answer);
    }

    /** Largest count first. */
    private static JsonArray countList(Map<String, Integer> counts, String nameKey) {
        JsonArray list = new JsonArray();
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).forEach(e -> {
            JsonObject item = new JsonObject();
            item.addProperty(nameKey, e.getKey());
            item.addProperty("count", e.getValue());
            list.add(item);
        });
        return list;
    }

    /**
     * Share of the reporter's reviewed reports that were accepted; 1.0 before any review. Flagged
     * from three reviewed reports with a score under 0.3.
     */
    private synchronized Answer trust(long userId) {
        int total = 0;
        int accepted = 0;
        int reviewed = 0;
        for (State.Report report : state.reports) {
            if (report.reporterId == userId) {
                total++;
                if (report.status.equals("accepted") || report.status.equals("declined")) {
                    reviewed++;
                    accepted += report.status.equals("accepted") ? 1 : 0;
                }
            }
        }
        float score = reviewed == 0 ? 1.0f : accepted / (float) reviewed;
        JsonObject answer = new JsonObject();
        answer.addProperty("user_id", userId);
        answer.addProperty("trust_score", score);
        answer.addProperty("flagged", reviewed >= 3 && score < 0.3f);
        answer.addProperty("total_reports", total);
        return Answer.json(200, answer);
    }

    // ---- Activation ----

    private synchronized Answer requestDeviceCode() {
        State.DeviceCode code = new State.DeviceCode();
        code.code = randomText(8);
        code.createdAt = Instant.now().toString();
        code.expiresAt = Instant.now().plusSeconds(600).toString();
        state.deviceCodes.add(code);
        save();
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code.code);
        answer.addProperty("expires_in", 600);
        answer.addProperty("verification_url", url() + "/activate");
        return Answer.json(201, answer);
    }

    private synchronized Answer pollDeviceCode(String codeText) {
        State.DeviceCode code = deviceCode(codeText);
        if (code == null) {
            return error(404, "code_not_found", "No activation code " + codeText + ".");
        }
        JsonObject answer = new JsonObject();
        if (code.communityCode != null) {
            answer.addProperty("status", "claimed");
            answer.addProperty("api_key", code.apiKey);
            answer.addProperty("community_code", code.communityCode);
            answer.addProperty("server_id", code.serverId);
        } else {
            answer.addProperty("status", Instant.parse(code.expiresAt).isBefore(Instant.now()) ? "expired" : "pending");
        }
        return Answer.json(200, answer);
    }

    private String activationForm(String notice) {
        return "<h1>Activate a server</h1>" + notice + "<form method=\"post\">"
                + "<p>Activation code: <input name=\"code\"></p>"
                + "<p>Community code (leave empty to create a community): <input name=\"community_code\"></p>"
                + "<p><button type=\"submit\">Activate</button></p></form>";
    }

    /** The activation page's form: a new API key and server id, in a new or named community. */
    private synchronized Answer claimDeviceCode(Map<String, String> fields) {
        State.DeviceCode code = deviceCode(fields.getOrDefault("code", "").trim().toUpperCase(Locale.ROOT));
        if (code == null || code.communityCode != null || Instant.parse(code.expiresAt).isBefore(Instant.now())) {
            return Answer.html(activationForm("<p><b>That code is unknown, expired or already used.</b></p>"));
        }
        String wanted = fields.getOrDefault("community_code", "").trim();
        State.Community community = wanted.isEmpty() ? newCommunity(null) : community(wanted);
        if (community == null) {
            return Answer.html(activationForm("<p><b>No community " + esc(wanted) + ".</b></p>"));
        }
        String[] credentials = newServer(community);
        code.communityCode = community.code;
        code.apiKey = credentials[0];
        code.serverId = credentials[1];
        save();
        return Answer.html("<h1>Activated</h1><p>Code " + code.code + " now belongs to community "
                + community.code + ". Your server picks up its credentials by itself.</p>");
    }

    private synchronized Answer exchangeSetupToken(JsonObject body) {
        String tokenText = text(body, "token");
        for (State.SetupToken token : state.setupTokens) {
            if (token.token.equals(tokenText) && !token.used) {
                token.used = true;
                String[] credentials = newServer(community(token.communityCode));
                save();
                JsonObject answer = new JsonObject();
                answer.addProperty("api_key", credentials[0]);
                answer.addProperty("community_code", token.communityCode);
                answer.addProperty("server_id", credentials[1]);
                return Answer.json(200, answer);
            }
        }
        return error(400, "invalid_setup_token", "The setup token is unknown or has already been used.");
    }

    private State.Community newCommunity(String wantedCode) {
        State.Community community = new State.Community();
        community.code = wantedCode != null && wantedCode.matches("RT-[A-Z0-9]{6}") ? wantedCode : "RT-" + randomText(6);
        community.name = "Community " + community.code;
        community.ownerUserId = userByName("owner of " + community.code).id;
        state.communities.add(community);
        return community;
    }

    /** A new API key and server id in the community; returns {api key, server id}. */
    private String[] newServer(State.Community community) {
        String key = "rt_" + randomText(32).toLowerCase(Locale.ROOT);
        State.ServerEntry entry = new State.ServerEntry();
        entry.id = java.util.UUID.randomUUID().toString();
        community.apiKeys.add(key);
        community.servers.add(entry);
        return new String[] {key, entry.id};
    }

    // ---- Lookups and helpers ----

    private State.Community communityByKey(String key) {
        if (key == null) {
            return null;
        }
        synchronized (this) {
            for (State.Community community : state.communities) {
                if (community.apiKeys.contains(key)) {
                    return community;
                }
            }
        }
        return null;
    }

    private State.Community community(String code) {
        for (State.Community community : state.communities) {
            if (community.code.equals(code)) {
                return community;
            }
        }
        return null;
    }

    private State.DeviceCode deviceCode(String code) {
        for (State.DeviceCode deviceCode : state.deviceCodes) {
            if (deviceCode.code.equals(code)) {
                return deviceCode;
            }
        }
        return null;
    }

    /** The user of that name, created with a new numeric id the first time. */
    private State.User userByName(String name) {
        for (State.User user : state.users) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        State.User user = new State.User();
        user.id = state.nextId++;
        user.name = name;
        state.users.add(user);
        return user;
    }

    private synchronized void save() {
        try {
            Path parent = statePath.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(statePath, gson.toJson(state));
        } catch (IOException e) {
            System.err.println("Could not save state: " + e.getMessage());
        }
    }

    private String randomText(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(ALPHANUM.charAt(random.nextInt(ALPHANUM.length())));
        }
        return text.toString();
    }

    private static Answer error(int status, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return Answer.json(status, error);
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int parseInt(String text, int def) {
        try {
            return text == null ? def : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
