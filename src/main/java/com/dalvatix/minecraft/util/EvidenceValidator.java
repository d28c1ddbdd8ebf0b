package com.dalvatix.minecraft.util;

import java.util.regex.Pattern;

public final class EvidenceValidator {

    /**
     * Longer links are refused, as browsers and the backend do not take them reliably.
     */
    public static final int MAX_URL_LENGTH = 2048;
    private static final Pattern HTTPS_URL_PATTERN = Pattern.compile("^https://\\S+$", Pattern.CASE_INSENSITIVE);

    private EvidenceValidator() {}

    /**
     * Null for an acceptable evidence link: a single https:// URL without spaces, at most 2048
     * characters. Otherwise the reason it is refused, shown to the player.
     */
    public static String getValidationError(String url) {
        if (url == null || url.isBlank()) {
            return "Evidence link cannot be empty.";
        }
        if (url.length() > MAX_URL_LENGTH) {
            return "Evidence link is too long (max " + MAX_URL_LENGTH + " characters).";
        }
        if (!HTTPS_URL_PATTERN.matcher(url).matches()) {
            return "Evidence must be a single https:// link.";
        }
        return null;
    }
}
