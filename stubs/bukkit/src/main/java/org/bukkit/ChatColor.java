package org.bukkit;

/**
 * Stand-in: the section sign that starts a colour code, and removal of codes for plain output.
 */
public final class ChatColor {

    public static final char COLOR_CHAR = '\u00a7';

    private ChatColor() {
    }

    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)" + COLOR_CHAR + "[0-9a-fk-orx]", "");
    }
}
