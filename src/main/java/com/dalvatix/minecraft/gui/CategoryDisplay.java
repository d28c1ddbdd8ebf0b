/*
 * Immutable value pairing a category slug with its label, description and icon material.
 */
package com.dalvatix.minecraft.gui;

import org.bukkit.Material;

public record CategoryDisplay(String slug, String label, String description, Material material) {
}
