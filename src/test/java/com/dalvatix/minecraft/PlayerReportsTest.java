/*
 * Drives the player-facing commands through PluginHarness: each test types lines as a player or
 * the console, waits for the replies, and then checks the backend's report list, the audit log or
 * the policy engine directly. A bare /report fetches a claim link from the backend straight away,
 * while a full report submitted through the report service is queued in the outbox. Policy checks
 * run in a fixed order, and several tests depend on that order: they change one setting, such as
 * the cooldown, to let a later check be reached.
 */
package com.dalvatix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The player's jobs: /report, /rt report, /rt help, /rt status and tab completion.
 */
class PlayerReportsTest {

    @Test
    void reportGivesClaimLinkAndReachesBackend() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            Player alice = h.join("Alice", false, 120);
            // A report naming only the target asks the backend for a claim at once, so the report
            // exists there before any sync.
            h.type(alice, "/report Griefer");
            String link = h.await(alice, "Click to complete your report");
            // The host renders a clickable link as text with a "[link: " marker, so this checks
            // that the message is clickable and points at the claim page.
            assertTrue(link.contains("[link: " + h.backend.url() + "/claim/"), link);

            JsonObject report = h.get("/reports/list?page=1&per_page=10").getAsJsonArray("reports").get(0).getAsJsonObject();
            assertEquals("Griefer", report.get("offender_username").getAsString());
            assertEquals("pending", report.get("status").getAsString());
        }
    }

    @Test
    void policyChecksDenyInOrder() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            Player alice = h.join("Alice", false, 120);
            Player newcomer = h.join("Newcomer", false, 5);

            // Reporting "alice" as Alice is caught, so the self-report check ignores case.
            h.type(alice, "/report alice");
            h.await(alice, "You cannot report yourself.");
            // Five minutes of playtime is under the 30 minute minimum.
            h.type(newcomer, "/report Griefer");
            h.await(newcomer, "Insufficient playtime. You need at least 30 minutes");

            // /rt report behaves like /report and starts the cooldown.
            h.type(alice, "/rt report Griefer");
            h.await(alice, "Click to complete your report");
            // The cooldown is checked before the duplicate window.
            h.type(alice, "/report Griefer");
            h.await(alice, "You are on cooldown.");
            assertTrue(h.auditLog().contains("POLICY_DENIED | - | Griefer | Cooldown violation"));
        }
    }

    @Test
    void duplicateIsDeniedOnceTheCooldownHasPassed() throws Exception {
        // A zero cooldown lets the second report get past the cooldown check and reach the
        // duplicate check.
        try (PluginHarness h = PluginHarness.start("reports.cooldown_seconds", 0)) {
            Player alice = h.join("Alice", false, 120);
            h.type(alice, "/report Griefer");
            h.await(alice, "Click to complete your report");
            // The lower-case name still counts as a duplicate, so the check ignores case.
            h.type(alice, "/report griefer");
            h.await(alice, "Duplicate report. You already reported this player within the last 10 minutes.");
            h.type(alice, "/report Other");
            // A different target is allowed, so two claim messages are counted in total.
            PluginHarness.waitFor(() -> alice.getMessages().stream().filter(m -> m.contains("Click to complete")).count() == 2,
                    "a second claim link");
        }
    }

    @Test
    void usageSwitchAndSetupGates() throws Exception {
        // With console reports disabled, the console gets the permission denial.
        try (PluginHarness h = PluginHarness.start("reports.allow_console_reports", false)) {
            Player alice = h.join("Alice", false, 120);
            // /report takes exactly one argument.
            h.type(alice, "/report a b");
            h.await(alice, "Usage: /report <player>");
            // Extra arguments after /rt report fall back to the general /rt usage line.
            h.type(alice, "/rt report a b");
            h.await(alice, "Usage: /rt <report|status|setup|key|code|reload>");
            h.type(h.server.getConsoleSender(), "report Griefer");
            h.awaitOutput("[console] [DalvaTix] You do not have permission.");
        }
        // No activation, so the plug-in has no API key or community and refuses reports.
        try (PluginHarness h = PluginHarness.startWith(null, false, false)) {
            Player alice = h.join("Alice", false, 120);
            h.type(alice, "/report Griefer");
            h.await(alice, "Plugin is not configured.");
        }
        // The reports.enabled switch is checked separately from configuration.
        try (PluginHarness h = PluginHarness.start("reports.enabled", false)) {
            Player alice = h.join("Alice", false, 120);
            h.type(alice, "/report Griefer");
            h.await(alice, "Reporting is disabled on this server.");
        }
    }

    @Test
    void consoleReportsWithoutTargetAndGetsPlainUrl() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            // The console may report with no target and gets the plain claim URL, because it
            // cannot click links; the backend stores the offender as null.
            h.type(h.server.getConsoleSender(), "rt report");
            h.awaitOutput("[console] " + h.backend.url() + "/claim/");
            JsonObject report = h.get("/reports/list?page=1&per_page=10").getAsJsonArray("reports").get(0).getAsJsonObject();
            assertTrue(report.get("offender_username").isJsonNull());
        }
    }

    @Test
    void unreachableBackendGivesFailureMessageAndAudit() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            Player alice = h.join("Alice", false, 120);
            // The backend is stopped before the report, so the bare claim request fails.
            h.backend.stop();
            h.type(alice, "/report Griefer");
            h.await(alice, "Could not start a report. The reporting system is temporarily unavailable.");
            h.awaitAudit("REPORT_SYNC_FAILED | - | Griefer | Bare claim failed");
            // A failed claim starts no cooldown.
            assertNull(h.plugin.getPolicyEngine().evaluate(alice.getUniqueId(), "Alice", "Other").reason());
        }
    }

    @Test
    void helpSectionsFollowPermissions() throws Exception {
        // Alice is an ordinary player and Op an operator, so the help shows them different
        // sections.
        try (PluginHarness h = PluginHarness.start()) {
            Player alice = h.join("Alice", false, 120);
            Player op = h.join("Op", true, 0);
            h.type(alice, "/rt help");
            // An unknown subcommand from an op still yields help text, including the staff and
            // admin sections checked below.
            h.type(op, "/rt whatever");
            h.type(op, "/rt help staff");
            assertTrue(alice.getMessages().contains("  /rt status — Check plugin health"));
            assertFalse(alice.getMessages().contains("  --- Staff ---"));
            assertTrue(op.getMessages().contains("  --- Staff ---"));
            assertTrue(op.getMessages().contains("  --- Admin ---"));
            h.await(op, "=== Staff Moderation Guide ===");
        }
    }

    @Test
    void statusIsMinimalForPlayersAndFullForStaff() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            // Without a healthy backend the player status would not read operational.
            h.awaitHealthy();
            Player alice = h.join("Alice", false, 120);
            Player op = h.join("Op", true, 0);
            // Players get one health line; staff also get version, auth, storage and queue
            // details.
            h.type(alice, "/rt status");
            h.type(op, "/rt status");
            h.await(alice, "DalvaTix: operational");
            h.await(op, "Version: 1.0.0");
            h.await(op, "Auth: yes");
            h.await(op, "SQLite: OK");
            h.await(op, "Queue: 0 pending, 0 retrying, 0 dead-letter");
            assertTrue(alice.getMessages().stream().noneMatch(m -> m.contains("Version")));
        }
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            Player alice = h.join("Alice", false, 120);
            Player op = h.join("Op", true, 0);
            // A player is offered only the player subcommands, in sorted order.
            assertEquals(List.of("help", "report", "status"), h.server.tabComplete(alice, "/rt "));
            // The prefix "RE" matches regardless of case.
            assertEquals(List.of("reload", "report", "reports"), h.server.tabComplete(op, "/rt RE"));
            assertEquals(List.of("staff"), h.server.tabComplete(alice, "/rt help s"));
            // /report completes online player names for its one argument and offers nothing after
            // it.
            assertEquals(List.of("Alice"), h.server.tabComplete(op, "/report Al"));
            assertEquals(List.of(), h.server.tabComplete(op, "/report Alice x"));
        }
    }

    @Test
    void menuFlowQueuesFullReportInOutbox() throws Exception {
        try (PluginHarness h = PluginHarness.start("reports.cooldown_seconds", 0)) {
            Player alice = h.join("Alice", false, 120);
            // Submitting with a category, description and evidence, as the report menu would,
            // queues the full report in the outbox instead of sending it.
            h.plugin.getReportService().submitReport(alice, "Griefer", "griefing",
                    "Broke my house and stole the chests", List.of("https://example.org/clip"));
            h.await(alice, "Report submitted successfully.");
            var queued = h.plugin.getOutboxRepository().queryFreshPending(10);
            assertEquals(1, queued.size());
            JsonObject payload = com.google.gson.JsonParser.parseString(queued.get(0).payloadJson()).getAsJsonObject();
            assertEquals("griefing", payload.get("category").getAsString());
            assertEquals("Broke my house and stole the chests", payload.get("description").getAsString());
            assertEquals("https://example.org/clip", payload.getAsJsonArray("evidence_urls").get(0).getAsString());
            // The queued report is recorded for the duplicate window: another target is still
            // allowed, while Griefer is refused.
            assertNull(h.plugin.getPolicyEngine().evaluate(alice.getUniqueId(), "Alice", "Other").reason());
            assertEquals("Duplicate report. You already reported this player within the last 10 minutes.",
                    h.plugin.getPolicyEngine().evaluate(alice.getUniqueId(), "Alice", "Griefer").reason());
        }
    }
}
