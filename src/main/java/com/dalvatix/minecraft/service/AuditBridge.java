package com.dalvatix.minecraft.service;

import java.util.concurrent.atomic.AtomicReference;

public final class AuditBridge
{
	/**
	 * Held in an AtomicReference so a logger set on one thread is visible to others.
	 */
	private static final AtomicReference<AuditLogger> LOGGER = new AtomicReference<>(null);

	private AuditBridge()
	{
		// Static utility holder
	}

	/**
	 * Registers the audit logger to receive events from {@link #log(AuditEvent)}.
	 * <p>
	 * Call during plugin startup after the {@link AuditLogger} is constructed. Pass {@code null}
	 * to clear the registration during plugin shutdown.
	 *
	 * @param logger the audit logger, or {@code null} to unregister
	 */
	public static void setLogger(AuditLogger logger)
	{
		LOGGER.set(logger);
	}

	/**
	 * Forwards the event to the registered {@link AuditLogger}. No-op when no logger is registered.
	 * Swallows no exceptions — {@link AuditLogger#log(AuditEvent)} handles internal IO errors.
	 *
	 * @param event the audit event to write
	 */
	public static void log(AuditEvent event)
	{
		// The reference is read once into a local, so a concurrent setLogger(null) cannot cause a
		// call on null.
		AuditLogger logger = LOGGER.get();
		if (logger != null)
		{
			logger.log(event);
		}
	}
}
