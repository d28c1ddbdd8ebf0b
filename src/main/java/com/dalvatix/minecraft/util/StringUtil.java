package com.dalvatix.minecraft.util;

public final class StringUtil {

    private StringUtil() {}

    /**
     * Text longer than max characters is cut to max characters ending in "...", e.g. 10 characters
     * with max 8 give the first 5 plus "...". Null gives "".
     */
    public static String truncate(String text, int max) {
        if (text == null) return "";
        if (text.length() <= max) return text;
        return text.substring(0, Math.max(0, max - 3)) + "...";
    }
}
