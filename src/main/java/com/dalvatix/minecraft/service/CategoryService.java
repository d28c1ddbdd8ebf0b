/*
 * Fetches report categories from the backend with a GET request that carries the API key header,
 * turns the JSON reply into CategoryDisplay entries, and gives each entry a Material icon. Both
 * fetchCategories and refreshCategories publish a non-empty result into one atomic cache, and
 * getCategories reads that cache without any network call. performFetch returns null on every
 * failure: a non-2xx status, an empty body, an exception, unreadable JSON, or no usable entries. A
 * null result leaves the cache unchanged, and the fallback list is used whenever nothing has been
 * cached.
 */
package com.dalvatix.minecraft.service;

import com.dalvatix.libs.gson.JsonArray;
import com.dalvatix.libs.gson.JsonElement;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.gson.JsonParser;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.libs.okhttp3.Request;
import com.dalvatix.libs.okhttp3.Response;
import com.dalvatix.minecraft.gui.CategoryDisplay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import org.bukkit.Material;

/**
 * Fetches report categories from the WordPress backend API.
 * <p>
 * Caches the last successful result and falls back to a hardcoded list if the
 * API is unreachable.
 */
public final class CategoryService {

    private static final String CATEGORIES_PATH = "/wp-json/rt/v1/categories";
    private static final Logger logger = Logger.getLogger(CategoryService.class.getName());

    private final String categoriesUrl;
    private final String apiKey;
    private final OkHttpClient httpClient;
    private final List<CategoryDisplay> fallbackCategories;
    /**
     * Stays null until the first successful fetch; the AtomicReference lets one thread publish a
     * new list that other threads then read through getCategories without locking.
     */
    private final AtomicReference<List<CategoryDisplay>> cachedCategories = new AtomicReference<>(null);

    public CategoryService(String baseUrl, String apiKey, OkHttpClient httpClient,
                           List<CategoryDisplay> fallbackCategories) {
        String normalized = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.categoriesUrl = normalized + CATEGORIES_PATH;
        this.apiKey = apiKey;
        this.httpClient = httpClient;
        // List.copyOf keeps an immutable snapshot, so later changes to the caller's list do not
        // reach the fallback; it also rejects null elements.
        this.fallbackCategories = List.copyOf(fallbackCategories);
    }

    /**
     * Fetches categories from the API. Returns fallback categories if the API
     * call fails or yields no categories.
     */
    public List<CategoryDisplay> fetchCategories() {
        // On failure the fallback is returned but the cache is left alone, so an earlier good
        // result is still served by getCategories.
        List<CategoryDisplay> fetched = performFetch();
        if (fetched != null && !fetched.isEmpty()) {
            cachedCategories.set(fetched);
            return fetched;
        }
        return fallbackCategories;
    }

    /**
     * Returns the most recently cached categories, or fallback if none cached.
     */
    public List<CategoryDisplay> getCategories() {
        List<CategoryDisplay> cached = cachedCategories.get();
        return cached != null ? cached : fallbackCategories;
    }

    /**
     * Refreshes categories from the API (blocking call).
     * Silently leaves the existing cache in place on failure.
     */
    public void refreshCategories() {
        List<CategoryDisplay> fetched = performFetch();
        if (fetched != null && !fetched.isEmpty()) {
            cachedCategories.set(fetched);
        }
    }

    // ---- Internal ----------------------------------------------------------

    private List<CategoryDisplay> performFetch() {
        Request request = new Request.Builder()
                .url(categoriesUrl)
                .header("X-RT-API-Key", apiKey)
                .get()
                .build();

        // Try-with-resources closes the response on every path, and the catch turns network, I/O
        // and other errors into a logged warning with a null result, so callers never see an
        // exception.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                logger.warning("Categories endpoint returned status " + response.code());
                return null;
            }
            // A missing body is treated like an empty one, and both yield null.
            String body = response.body() != null ? response.body().string() : "";
            if (body.isEmpty()) return null;
            return parseCategories(body);
        } catch (Exception e) {
            logger.warning("Failed to fetch categories: " + e.getMessage());
            return null;
        }
    }

    /**
     * Parses a JSON array of category objects (or an object holding such an array
     * under "categories") into a CategoryDisplay list.
     * Expected format: [{ "key": "hate-speech", "label": "Hate Speech", "description": "...", "severity": "high" }, ...]
     */
    private List<CategoryDisplay> parseCategories(String json) {
        try {
            JsonElement root = JsonParser.parseString(json);
            JsonArray array;
            if (root.isJsonArray()) {
                array = root.getAsJsonArray();
            } else if (root.isJsonObject()) {
                JsonObject obj = root.getAsJsonObject();
                // Accepts the wrapped form {"categories": [...]}; any other object shape, or a
                // top-level primitive, yields null.
                if (obj.has("categories") && obj.get("categories").isJsonArray()) {
                    array = obj.getAsJsonArray("categories");
                } else {
                    return null;
                }
            } else {
                return null;
            }

            // An empty array gives null rather than an empty list, so the caller keeps the cache
            // or fallback instead of caching nothing.
            if (array.isEmpty()) return null;

            List<CategoryDisplay> categories = new ArrayList<>();
            for (JsonElement element : array) {
                if (!element.isJsonObject()) continue;
                JsonObject cat = element.getAsJsonObject();
                // "key" is preferred and "slug" is used when key is missing or blank; entries with
                // neither are skipped, as are non-object elements.
                String slug = getJsonString(cat, "key");
                if (slug == null || slug.isBlank()) {
                    slug = getJsonString(cat, "slug");
                }
                if (slug == null || slug.isBlank()) continue;
                String name = getJsonString(cat, "label");
                if (name == null) name = getJsonString(cat, "name");
                // The display name falls back from label to name to slug; e.g. {"slug":"spam"} is
                // shown as "spam".
                if (name == null) name = slug;
                String description = getJsonString(cat, "description");
                if (description == null) description = "";

                int severityLevel = parseSeverity(cat);
                Material material = materialForSlug(slug, severityLevel);

                categories.add(new CategoryDisplay(slug, name, description, material));
            }
            // The list is wrapped as unmodifiable because it may become the shared cached list
            // that every caller receives.
            return categories.isEmpty() ? null : Collections.unmodifiableList(categories);
        } catch (Exception e) {
            logger.warning("Failed to parse categories JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null for an absent field or a JSON null; numbers and booleans come back as their
     * text form.
     */
    private static String getJsonString(JsonObject obj, String field) {
        if (obj.has(field) && !obj.get(field).isJsonNull()) {
            return obj.get(field).getAsString();
        }
        return null;
    }

    /**
     * A numeric severity is used as-is, e.g. 2 gives 2. Text that is not a number, such as "High",
     * fails getAsInt and is mapped case-insensitively: "high" gives 4. Unknown words and a missing
     * field give 0, and no word maps to 2.
     */
    static int parseSeverity(JsonObject cat) {
        if (cat.has("severity") && !cat.get("severity").isJsonNull()) {
            try {
                return cat.get("severity").getAsInt();
            } catch (NumberFormatException | ClassCastException e) {
                String s = cat.get("severity").getAsString();
                return switch (s.toLowerCase(Locale.ROOT)) {
                    case "low" -> 1;
                    case "medium" -> 3;
                    case "high" -> 4;
                    case "critical" -> 5;
                    default -> 0;
                };
            }
        }
        return 0;
    }

    /**
     * A fallback entry with the same slug (ignoring case) and a non-null material wins, so known
     * categories keep a fixed icon. Otherwise the severity colour is used; e.g. an unmatched
     * "critical" category gives 5, which gives RED_WOOL.
     */
    private Material materialForSlug(String slug, int severityLevel) {
        // Check fallback for matching material first
        for (CategoryDisplay fb : fallbackCategories) {
            if (fb.slug().equalsIgnoreCase(slug) && fb.material() != null) {
                return fb.material();
            }
        }
        return severityToMaterial(severityLevel);
    }

    static Material severityToMaterial(int severity) {
        // Levels 1 to 5 run from lime to red; 0 and any out-of-range value give white.
        return switch (severity) {
            case 1 -> Material.LIME_WOOL;
            case 2 -> Material.GREEN_WOOL;
            case 3 -> Material.YELLOW_WOOL;
            case 4 -> Material.ORANGE_WOOL;
            case 5 -> Material.RED_WOOL;
            default -> Material.WHITE_WOOL;
        };
    }
}
