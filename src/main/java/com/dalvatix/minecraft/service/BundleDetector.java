/*
 * Keeps the last report time for each target name, lowercased, and tells whether a target was
 * reported within the window; cleanup drops expired entries.
 */
package com.dalvatix.minecraft.service;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BundleDetector
{
	private final long windowMillis;
	private final Map<String, Long> entries = new ConcurrentHashMap<>();

	public BundleDetector(int windowSeconds)
	{
		// Negative input clamps to 0, which disables detection; 30 seconds becomes 30,000 ms.
		this.windowMillis = Math.max(0, windowSeconds) * 1000L;
	}

	public void recordReport(String targetName)
	{
		entries.put(targetName.toLowerCase(Locale.ROOT), Instant.now().toEpochMilli());
	}

	public boolean isInBundleWindow(String targetName)
	{
		if (windowMillis == 0L)
		{
			return false;
		}
		Long timestamp = entries.get(targetName.toLowerCase(Locale.ROOT));
		// With a 30,000 ms window, a check 29,999 ms after recording returns true, and at 30,000
		// ms it returns false.
		return timestamp != null && (Instant.now().toEpochMilli() - timestamp) < windowMillis;
	}

	public void cleanup()
	{
		long now = Instant.now().toEpochMilli();
		entries.entrySet().removeIf(e -> (now - e.getValue()) >= windowMillis);
	}
}
