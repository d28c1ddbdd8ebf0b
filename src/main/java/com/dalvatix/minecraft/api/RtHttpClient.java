package com.dalvatix.minecraft.api;

import com.dalvatix.libs.gson.JsonElement;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.gson.JsonParser;
import com.dalvatix.libs.okhttp3.MediaType;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.libs.okhttp3.Request;
import com.dalvatix.libs.okhttp3.RequestBody;
import com.dalvatix.libs.okhttp3.Response;

import java.io.IOException;

/**
 * Base of the backend API clients: the base URL, key and shared HTTP client, blocking GET and POST
 * calls that return the parsed JSON object, and lenient field readers.
 */
public abstract class RtHttpClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Without a trailing slash, so paths starting with "/" can be appended. */
    protected final String baseUrl;
    protected final String apiKey;
    protected final OkHttpClient httpClient;

    protected RtHttpClient(String baseUrl, String apiKey, OkHttpClient httpClient) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiKey = apiKey;
        this.httpClient = httpClient;
    }

    protected JsonObject doGet(String path) throws IOException {
        return execute(new Request.Builder().url(baseUrl + path).header("X-RT-API-Key", apiKey).get().build());
    }

    protected JsonObject doPost(String path, JsonObject body) throws IOException {
        return execute(new Request.Builder().url(baseUrl + path).header("X-RT-API-Key", apiKey)
                .post(RequestBody.create(body.toString(), JSON)).build());
    }

    private JsonObject execute(Request request) throws IOException {
        try (Response response = httpClient.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            return parseBodyOrThrow(response, body);
        }
    }

    /**
     * A 2xx body must be a JSON object. Any other status becomes an IOException carrying the
     * backend's message, e.g. 401 with {"code":"invalid_key","message":"Bad key"} gives "HTTP 401:
     * Bad key (invalid_key)".
     */
    protected static JsonObject parseBodyOrThrow(Response response, String body) throws IOException {
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            parsed = null;
        }
        if (!response.isSuccessful()) {
            String message = "HTTP " + response.code();
            if (parsed != null && parsed.isJsonObject()) {
                JsonObject error = parsed.getAsJsonObject();
                String text = getStringOrEmpty(error, "message");
                String code = getStringOrEmpty(error, "code");
                if (!text.isEmpty()) message += ": " + text;
                if (!code.isEmpty()) message += " (" + code + ")";
            }
            throw new IOException(message);
        }
        if (parsed == null || !parsed.isJsonObject()) {
            throw new IOException("Expected a JSON object from the backend (HTTP " + response.code() + ")");
        }
        return parsed.getAsJsonObject();
    }

    /** The field as a string; "" when missing, null or not a scalar. */
    protected static String getStringOrEmpty(JsonObject o, String key) {
        return getStringOrDefault(o, key, "");
    }

    protected static String getStringOrDefault(JsonObject o, String key, String def) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() ? el.getAsString() : def;
    }

    /** The field as an int; 0 when missing, null or not a number. */
    protected static int getIntOrZero(JsonObject o, String key) {
        try {
            JsonElement el = o.get(key);
            return el != null && el.isJsonPrimitive() ? el.getAsInt() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected static long getLongOrZero(JsonObject o, String key) {
        try {
            JsonElement el = o.get(key);
            return el != null && el.isJsonPrimitive() ? el.getAsLong() : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    protected static float getFloatOrDefault(JsonObject o, String key, float def) {
        try {
            JsonElement el = o.get(key);
            return el != null && el.isJsonPrimitive() ? el.getAsFloat() : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** True for JSON true, a non-zero number, or the text "true" or "1". */
    protected static boolean getBoolOrFalse(JsonObject o, String key) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive()) return false;
        if (el.getAsJsonPrimitive().isBoolean()) return el.getAsBoolean();
        if (el.getAsJsonPrimitive().isNumber()) return el.getAsDouble() != 0;
        return "true".equalsIgnoreCase(el.getAsString()) || "1".equals(el.getAsString());
    }
}
