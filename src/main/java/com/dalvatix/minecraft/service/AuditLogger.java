package com.dalvatix.minecraft.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes pipe-delimited audit events to a single log file with size-based rotation.
 * <p>
 * Each event is written as one line:
 * {@code {ISO-8601} | {EVENT_TYPE} | {reportId} | {target} | {message}}
 * <p>
 * Rotation keeps the active file ({@code audit.log}), {@code audit.log.1}, and {@code audit.log.2}.
 * When the active file's size reaches or exceeds {@link #maxFileSizeBytes}, the files are shifted
 * and the oldest ({@code .2}) is dropped. Log write failures are logged as warnings and not
 * rethrown — audit must not break plugin logic.
 * <p>
 * Thread-safe: all writes are synchronized on a private lock.
 */
public class AuditLogger
{
	/**
	 * At most three files exist: the active one plus .1 and .2.
	 */
	private static final int MAX_ROTATED_FILES = 2;
	private static final Logger LOGGER = Logger.getLogger(AuditLogger.class.getName());

	private final Path logFilePath;
	private final long maxFileSizeBytes;
	private final Object lock = new Object();

	/**
	 * Creates an audit logger with the given log file path and max file size (in MB).
	 *
	 * @param logFilePath path to the active log file (e.g. {@code plugins/DalvaTix/audit.log})
	 * @param maxFileSizeMB size threshold for rotation, in megabytes
	 */
	public AuditLogger(Path logFilePath, int maxFileSizeMB)
	{
		// The long factors make the product a long: 10 MB gives 10,485,760 bytes, while 2048 MB
		// would overflow an int. A value of 0 rotates on every write once the file exists.
		this(logFilePath, maxFileSizeMB * 1024L * 1024L);
	}

	/**
	 * Creates an audit logger with a default 10MB rotation threshold.
	 *
	 * @param logFilePath path to the active log file
	 */
	public AuditLogger(Path logFilePath)
	{
		this(logFilePath, 10);
	}

	/**
	 * Package-private constructor accepting a raw byte threshold.
	 *
	 * @param logFilePath path to the active log file
	 * @param maxFileSizeBytes rotation threshold in bytes
	 */
	AuditLogger(Path logFilePath, long maxFileSizeBytes)
	{
		this.logFilePath = logFilePath;
		this.maxFileSizeBytes = maxFileSizeBytes;
	}

	/**
	 * Formats and writes the event to the active audit file. Logs and swallows {@link IOException}.
	 * <p>
	 * Before writing, rotates files if the active file is at or above the size ceiling. Creates
	 * parent directories as needed.
	 *
	 * @param event the event to write
	 */
	public void log(AuditEvent event)
	{
		// The line is formatted outside the lock, which keeps the locked section short.
		String line = event.format() + System.lineSeparator();
		synchronized (lock)
		{
			try
			{
				ensureParentDirectories();
				// Rotation runs before the append, so the active file can exceed the threshold by
				// at most one line. An IOException during rotation drops this line and logs a
				// warning.
				rotateIfNeeded();
				Files.writeString(
					logFilePath,
					line,
					StandardOpenOption.CREATE,
					StandardOpenOption.APPEND
				);
			}
			catch (IOException e)
			{
				LOGGER.log(Level.WARNING, "Failed to write audit log: " + e.getMessage(), e);
			}
		}
	}

	private void ensureParentDirectories() throws IOException
	{
		Path parent = logFilePath.getParent();
		if (parent != null && !Files.exists(parent))
		{
			Files.createDirectories(parent);
		}
	}

	/**
	 * Rotates log files when the active file is at or above the size ceiling.
	 *
	 * <p>Rotation scheme (with {@link #MAX_ROTATED_FILES} = 2):
	 * <ol>
	 *   <li>Delete {@code .{MAX_ROTATED_FILES}} (i.e. {@code audit.log.2}).</li>
	 *   <li>Rename {@code .{i}} → {@code .{i+1}} for i from {@code MAX_ROTATED_FILES-1} down to 1.</li>
	 *   <li>Rename active file → {@code .1}.</li>
	 * </ol>
	 * <p>
	 * A missing active file is a no-op. A file below the ceiling is a no-op.
	 */
	private void rotateIfNeeded() throws IOException
	{
		if (!Files.exists(logFilePath))
		{
			return;
		}
		if (Files.size(logFilePath) < maxFileSizeBytes)
		{
			return;
		}

		// Drop the oldest rotation (.2)
		Path oldest = Path.of(logFilePath + "." + MAX_ROTATED_FILES);
		// .2 is deleted first because Files.move without REPLACE_EXISTING fails when the target
		// already exists.
		Files.deleteIfExists(oldest);

		// Shift .N-1 → .N … .1 → .2
		for (int i = MAX_ROTATED_FILES - 1; i >= 1; i--)
		{
			// Counting down moves .1 to .2 only after the old .2 has been removed.
			Path from = Path.of(logFilePath + "." + i);
			Path to = Path.of(logFilePath + "." + (i + 1));
			if (Files.exists(from))
			{
				Files.move(from, to);
			}
		}

		// Active → .1
		Files.move(logFilePath, Path.of(logFilePath + ".1"));
	}
}
