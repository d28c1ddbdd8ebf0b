package com.dalvatix.minecraft.service;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/**
 * Immutable audit event carrying all fields needed to write one line to the pipe-delimited
 * audit log.
 * <p>
 * The four-arg constructor defaults the timestamp to {@link Instant#now()}. The canonical
 * five-arg constructor takes an explicit timestamp.
 *
 * @param type      the event type
 * @param reportId  optional report ID associated with the event (0 when not applicable)
 * @param target    optional player/target identifier (null or empty allowed)
 * @param message   detail message
 * @param timestamp wall-clock instant of the event
 */
public record AuditEvent(AuditEventType type, long reportId, String target, String message, Instant timestamp)
{
	private static final DateTimeFormatter ISO_FORMATTER = DateTimeFormatter.ISO_INSTANT;

	public AuditEvent(AuditEventType type, long reportId, String target, String message)
	{
		// The timestamp is taken when the event is built, not when the line is written.
		this(type, reportId, target, message, Instant.now());
	}

	/**
	 * Formats this event as a pipe-delimited audit line (without trailing newline).
	 * <p>
	 * Format: {@code {ISO-8601} | {TYPE} | {reportId} | {target} | {message}}
	 * <p>
	 * When {@code reportId == 0}, the reportId segment is rendered as {@code "-"}.
	 * When {@code target} is null or empty, the target segment is rendered as {@code "-"}.
	 */
	public String format()
	{
		String ts = ISO_FORMATTER.format(timestamp);
		// Example: reportId 0 and a null target give "<ts> | PLUGIN_STARTED | - | - | msg". A null
		// message is written as the text "null".
		String id = (reportId == 0L) ? "-" : String.valueOf(reportId);
		String tgt = (target == null || target.isEmpty()) ? "-" : target;
		return ts + " | " + type + " | " + id + " | " + tgt + " | " + message;
	}
}
