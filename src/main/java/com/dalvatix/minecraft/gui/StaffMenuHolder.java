package com.dalvatix.minecraft.gui;

/** Marker holder for the staff menu. */
public final class StaffMenuHolder extends RtMenuHolder {
}
