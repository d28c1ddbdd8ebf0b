package com.dalvatix.minecraft.gui;

/**
 * Tags inventories opened by the report GUI flow. Listeners check {@code instanceof} on this
 * to separate report menus from other inventories.
 */
public final class ReportMenuHolder extends RtMenuHolder {
}
