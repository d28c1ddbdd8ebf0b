package com.dalvatix.minecraft.service;

import com.dalvatix.libs.gson.JsonElement;
import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.gson.JsonParser;
import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.libs.okhttp3.Request;
import com.dalvatix.libs.okhttp3.Response;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fail-open: returns true when moderation is unavailable, when nothing is cached, or when lookups
 * fail. One cached score serves every player, because the lookup uses the subscription owner and
 * not playerId.
 */
public final class BackendTrustGate implements TrustGate
{
	private static final String SUBSCRIPTION_PATH = "/wp-json/rt/v1/subscription";
	private static final String TRUST_PATH_FORMAT = "/wp-json/rt/v1/reporter/%d/trust";
	private static final Logger logger = Logger.getLogger(BackendTrustGate.class.getName());

	private final String baseUrl;
	private final String apiKey;
	private final OkHttpClient httpClient;
	private final float threshold;
	private final long cacheTtlMs;
	private final HealthCheckService healthCheck;

	// Cache for subscription owner (permanent — never refreshed once resolved)
	private final AtomicReference<Integer> cachedOwnerUserId = new AtomicReference<>(null);

	// Cache for trust score with TTL
	private final AtomicReference<CachedTrust> cachedTrust = new AtomicReference<>(null);

	// Guard against concurrent background refresh requests
	private final AtomicBoolean refreshInFlight = new AtomicBoolean(false);

	/**
	 * Creates a trust gate with a default 60-second TTL.
	 *
	 * @param baseUrl    WordPress base URL
	 * @param apiKey     API key for authentication
	 * @param httpClient OkHttp client for HTTP calls
	 * @param threshold  trust score threshold
	 */
	public BackendTrustGate(String baseUrl, String apiKey, OkHttpClient httpClient, float threshold)
	{
		this(baseUrl, apiKey, httpClient, threshold, 60_000L, null);
	}

	/**
	 * Creates a trust gate with a configurable TTL and no health check.
	 *
	 * @param baseUrl     WordPress base URL
	 * @param apiKey      API key for authentication
	 * @param httpClient  OkHttp client for HTTP calls
	 * @param threshold   trust score threshold
	 * @param cacheTtlMs  cache duration in milliseconds
	 */
	public BackendTrustGate(String baseUrl, String apiKey, OkHttpClient httpClient, float threshold, long cacheTtlMs)
	{
		this(baseUrl, apiKey, httpClient, threshold, cacheTtlMs, null);
	}

	/**
	 * Creates a trust gate with health check integration.
	 * <p>
	 * When the health check's {@code canModerate()} returns false,
	 * {@link #isTrusted(UUID)} returns true without making any network call.
	 *
	 * @param baseUrl     WordPress base URL
	 * @param apiKey      API key for authentication
	 * @param httpClient  OkHttp client for HTTP calls
	 * @param threshold   trust score threshold
	 * @param cacheTtlMs  cache duration in milliseconds
	 * @param healthCheck health check service for mode detection, or null
	 */
	public BackendTrustGate(String baseUrl, String apiKey, OkHttpClient httpClient, float threshold, long cacheTtlMs,
		HealthCheckService healthCheck)
	{
		// A trailing slash is trimmed so that appending paths that start with "/" gives no double
		// slash. A null URL becomes empty, which disables refreshes.
		this.baseUrl = baseUrl == null
			? ""
			: baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
		this.apiKey = apiKey;
		this.httpClient = httpClient;
		this.threshold = threshold;
		// A negative TTL is treated as 0, which makes every cached score count as expired.
		this.cacheTtlMs = Math.max(0L, cacheTtlMs);
		this.healthCheck = healthCheck;
	}

	@Override
	public boolean isTrusted(UUID playerId)
	{
		// Skip the HTTP call entirely when the health check reports that moderation is unavailable
		if (healthCheck != null && !healthCheck.canModerate())
		{
			return true; // fail-open: do not block reports
		}

		CachedTrust current = cachedTrust.get();

		// Return cached value if available and not yet expired.
		// The hot path (report submission) NEVER blocks on a trust network call.
		if (current != null && !current.isExpired(cacheTtlMs))
		{
			// The comparison is inclusive. Example: with threshold 0.5, a score of exactly 0.5 is
			// trusted.
			return current.score >= threshold;
		}

		// Cache miss or expired — kick off a background refresh and return the
		// current known state (fail-open when we have nothing yet).
		scheduleRefresh();

		// An expired score is still applied while the refresh runs; only an empty cache trusts
		// unconditionally.
		return (current == null) || (current.score >= threshold);
	}

	/**
	 * Offloads trust score fetching to OkHttp's dispatcher executor.
	 * Uses a single-flight guard so concurrent report submissions never
	 * flood the backend with duplicate subscription or trust-score lookups.
	 */
	private void scheduleRefresh()
	{
		// Without a URL or key no request is ever sent, so the cache stays empty and isTrusted
		// keeps returning true.
		if (baseUrl.isEmpty() || apiKey == null || apiKey.isBlank())
		{
			return;
		}

		// Only one background refresh at a time — skip if already in flight.
		if (!refreshInFlight.compareAndSet(false, true))
		{
			return;
		}

		// The in-flight flag is already set here. The finally block clears it even when a lookup
		// throws, so later refreshes are not blocked.
		httpClient.dispatcher().executorService().execute(() ->
		{
			try
			{
				// The owner lookup runs first because the trust URL needs the owner's user ID.
				Integer ownerUserId = resolveOwnerUserId();
				if (ownerUserId == null)
				{
					return; // resolution failed — will retry on next expired lookup
				}

				Float score = fetchTrustScore(ownerUserId);
				if (score != null)
				{
					// The cache time is taken after the response arrives, so the TTL counts from
					// then.
					cachedTrust.set(new CachedTrust(score, Instant.now()));
				}
				// On failure, leave the existing cached value untouched (fail-open)
			}
			finally
			{
				refreshInFlight.set(false);
			}
		});
	}

	/**
	 * Resolves the subscription owner user ID. Cached permanently (not TTL-scoped)
	 * once resolved.
	 */
	private Integer resolveOwnerUserId()
	{
		Integer cached = cachedOwnerUserId.get();
		if (cached != null)
		{
			return cached;
		}

		Request request = new Request.Builder()
			.url(baseUrl + SUBSCRIPTION_PATH)
			.get()
			.header("X-RT-API-Key", apiKey)
			.build();

		try (Response response = httpClient.newCall(request).execute())
		{
			if (!response.isSuccessful())
			{
				logger.log(Level.FINE, "[DalvaTix] Trust gate could not resolve subscription owner (HTTP {0}).",
					response.code());
				return null;
			}

			// An empty body is not a JSON object, so it yields null.
			String body = response.body() != null ? response.body().string() : "";
			JsonElement root = JsonParser.parseString(body);
			if (!root.isJsonObject())
			{
				return null;
			}

			JsonObject json = root.getAsJsonObject();
			if (!json.has("subscription") || !json.get("subscription").isJsonObject())
			{
				return null;
			}

			JsonObject sub = json.getAsJsonObject("subscription");
			if (!sub.has("user_id") || sub.get("user_id").isJsonNull())
			{
				return null;
			}

			// A non-numeric user_id throws here and is caught below, returning null.
			int userId = sub.get("user_id").getAsInt();
			// Only a successful parse is cached; a failure returns null and is retried on the next
			// refresh.
			cachedOwnerUserId.set(userId);
			return userId;
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "[DalvaTix] Trust gate failed to resolve subscription owner: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Fetches the trust score from the backend for the given user ID.
	 *
	 * @return the trust score, or null on failure (caller should fail-open)
	 */
	private Float fetchTrustScore(int userId)
	{
		Request request = new Request.Builder()
			.url(baseUrl + String.format(TRUST_PATH_FORMAT, userId))
			.get()
			.header("X-RT-API-Key", apiKey)
			.build();

		try (Response response = httpClient.newCall(request).execute())
		{
			if (!response.isSuccessful())
			{
				logger.log(Level.FINE, "[DalvaTix] Trust gate lookup returned HTTP {0}.", response.code());
				return null;
			}

			String body = response.body() != null ? response.body().string() : "";
			JsonElement root = JsonParser.parseString(body);
			if (!root.isJsonObject())
			{
				return null;
			}

			JsonObject json = root.getAsJsonObject();
			if (!json.has("trust_score") || json.get("trust_score").isJsonNull())
			{
				return null;
			}

			// A non-numeric trust_score throws here and is caught below, returning null.
			return json.get("trust_score").getAsFloat();
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "[DalvaTix] Trust gate lookup failed: " + e.getMessage());
			return null;
		}
	}

	// Immutable cached trust value
	private static final class CachedTrust
	{
		final float score;
		final Instant cachedAt;

		CachedTrust(float score, Instant cachedAt)
		{
			this.score = score;
			this.cachedAt = cachedAt;
		}

		boolean isExpired(long ttlMs)
		{
			if (ttlMs <= 0L)
			{
				return true; // cache disabled — every check triggers a refresh
			}
			// Example: with the default 60,000 ms TTL, a score cached exactly 60 s ago is expired.
			return Instant.now().toEpochMilli() - cachedAt.toEpochMilli() >= ttlMs;
		}
	}
}
