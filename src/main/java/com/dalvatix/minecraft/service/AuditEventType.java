package com.dalvatix.minecraft.service;

/**
 * Audit event types emitted throughout the plugin lifecycle.
 */
public enum AuditEventType
{
	/**
	 * format() writes the constant name, so renaming a constant changes the text in the audit log.
	 */
	REPORT_QUEUED,
	REPORT_SYNC_ATTEMPTED,
	REPORT_SYNCED,
	REPORT_SYNC_FAILED,
	REPORT_DEAD_LETTERED,
	HEALTH_CHECK_OK,
	HEALTH_CHECK_FAILED,
	POLICY_DENIED,
	SETUP_COMPLETED,
	PLUGIN_STARTED,
	PLUGIN_STOPPED,
	CONFIG_RELOADED
}
