/*
 * Holds one player's report in progress: the fixed target and start time, plus the step, category,
 * reason and URLs gathered as the player goes. The session starts at CATEGORY, and GuiListener
 * moves it forward. GuiListener also sets expectingClose just before it closes a menu itself.
 */
package com.dalvatix.minecraft.gui;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-player mutable state for one report-submission session.
 * Mutable fields are {@code volatile} because they are accessed from both the main thread
 * and async chat/submit tasks.
 */
public final class ReportSession {

    private final String target;
    /**
     * Set once at construction. ReportSessionManager.cleanExpired measures timeouts from this
     * value, so later activity does not extend a session.
     */
    private final long createdAt;

    private volatile ReportStep currentStep;
    /**
     * Set just before a deliberate closeInventory. GuiListener clears it on the next close event,
     * so that close does not cancel the session.
     */
    private volatile boolean expectingClose;
    private volatile String category;
    private volatile String reason;
    /**
     * A copy-on-write list, because URLs are added from the chat thread while the main thread may
     * be reading them to render the confirm menu.
     */
    private final List<String> evidenceUrls = new CopyOnWriteArrayList<>();

    public ReportSession(String target) {
        this.target = target;
        this.createdAt = System.currentTimeMillis();
        this.currentStep = ReportStep.CATEGORY;
    }

    public String getTarget() {
        return target;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public ReportStep getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(ReportStep step) {
        this.currentStep = step;
    }

    public boolean isExpectingClose() {
        return expectingClose;
    }

    public void setExpectingClose(boolean expectingClose) {
        this.expectingClose = expectingClose;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    /**
     * Returns a read-only view of the live list, not a snapshot, so later additions show through.
     */
    public List<String> getEvidenceUrls() {
        return Collections.unmodifiableList(evidenceUrls);
    }

    public void addEvidenceUrl(String url) {
        evidenceUrls.add(url);
    }

    public int getEvidenceCount() {
        return evidenceUrls.size();
    }
}
