package com.dalvatix.minecraft.util;

public final class LogSanitizer {

    /**
     * A logged body is cut to this many characters, so one response cannot flood the log.
     */
    private static final int MAX_CHARS = 500;

    private LogSanitizer() {}

    /**
     * Makes a response body safe to log: line breaks and other control characters become spaces,
     * so a body cannot forge log lines, API keys and setup tokens are masked, and the text is cut
     * to 500 characters. Null gives "".
     */
    public static String sanitize(String body) {
        if (body == null) return "";
        String clean = body.replaceAll("\\p{Cntrl}", " ")
                .replaceAll("rtsetup_\\w+", "rtsetup_***")
                .replaceAll("\\brt_\\w+", "rt_***");
        return StringUtil.truncate(clean, MAX_CHARS);
    }
}
