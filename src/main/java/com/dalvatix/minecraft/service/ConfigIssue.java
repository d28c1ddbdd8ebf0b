/*
 * One validation finding: its severity, the config key concerned and a message.
 */
package com.dalvatix.minecraft.service;

public record ConfigIssue(ConfigSeverity severity, String field, String message) {
}
