package com.dalvatix.minecraft.model;

import com.dalvatix.libs.gson.JsonObject;
import com.dalvatix.libs.gson.JsonParser;

/**
 * targetName always comes from parseTargetName, so it is never null or blank.
 */
public record QueueEntry(
	long id,
	String targetName,
	int attempts,
	String createdAt,
	String lastAttempt,
	String error
)
{
	/**
	 * Builds a queue entry from raw outbox row fields.
	 * <p>
	 * The targetName is parsed from the JSON payload (extracting the {@code offender_username} field).
	 * This method is pure Java with no platform dependency.
	 *
	 * @param id          the row ID
	 * @param payloadJson the JSON payload string from the outbox row
	 * @param attempts    the number of sync attempts made
	 * @param createdAt   the creation timestamp (ISO string)
	 * @param lastAttempt the last attempt timestamp (ISO string, may be null)
	 * @param error       the last error message (may be null)
	 * @return a populated QueueEntry
	 */
	public static QueueEntry fromOutbox(long id, String payloadJson, int attempts,
		String createdAt, String lastAttempt, String error)
	{
		String target = parseTargetName(payloadJson);
		return new QueueEntry(id, target, attempts, createdAt, lastAttempt, error);
	}

	private static String parseTargetName(String payloadJson)
	{
		// Every failure path returns "unknown" rather than null, so callers can display the value
		// directly.
		if (payloadJson == null || payloadJson.isBlank()) return "unknown";
		try
		{
			// A payload that is not a JSON object, or an offender_username that is JSON null,
			// throws here. That exception is caught below and also yields "unknown".
			JsonObject obj = JsonParser.parseString(payloadJson).getAsJsonObject();
			if (!obj.has("offender_username")) return "unknown";
			String name = obj.get("offender_username").getAsString();
			return (name == null || name.isBlank()) ? "unknown" : name;
		}
		catch (Exception e)
		{
			return "unknown";
		}
	}
}
