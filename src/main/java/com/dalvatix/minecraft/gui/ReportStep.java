/*
 * Stages of a report session, in the order GuiListener advances them.
 */
package com.dalvatix.minecraft.gui;

public enum ReportStep {
    CATEGORY,
    REASON,
    EVIDENCE,
    CONFIRM,
    SUBMITTING
}
