package com.dalvatix.minecraft.service;

/**
 * Level of a ConfigIssue. validateAll returns both levels in one list.
 */
public enum ConfigSeverity {
    /** Must be fixed before the plugin can function. */
    ERROR,
    /** Suboptimal but non-blocking. */
    WARNING
}
