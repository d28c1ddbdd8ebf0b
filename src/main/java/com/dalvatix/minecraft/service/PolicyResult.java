package com.dalvatix.minecraft.service;

/**
 * Outcome of a policy check. A denial carries the reason shown to the reporter; an allowed result
 * has a null reason.
 */
public record PolicyResult(boolean isAllowed, String reason) {

    private static final PolicyResult ALLOWED = new PolicyResult(true, null);

    public static PolicyResult allowed() {
        return ALLOWED;
    }

    public static PolicyResult denied(String reason) {
        return new PolicyResult(false, reason);
    }
}
