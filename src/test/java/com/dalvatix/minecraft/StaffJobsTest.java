/*
 * Runs the staff-side features end to end: each test starts the plug-in through PluginHarness
 * against a backend loaded with the JSON that state builds, drives a player through chat commands
 * and menu clicks, and then checks the chat lines, menu titles, item names and lore the plug-in
 * produces. Menus are reached by clicking fixed inventory slots, so each test depends on the slot
 * layout of the inbox and detail menus. The last test calls the API clients directly against the
 * same backend and checks both parsed answers and the text of HTTP errors.
 */
package com.dalvatix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.minecraft.api.OffenderApiClient;
import com.dalvatix.minecraft.api.ReportsApiClient;
import com.dalvatix.minecraft.api.StatsApiClient;
import com.dalvatix.minecraft.api.TrustScoreApiClient;
import com.dalvatix.minecraft.model.ReportDetail;
import com.dalvatix.minecraft.model.StatsResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/**
 * The staff jobs: the report inbox and detail menus, notes, archive, kick and ban, history, stats
 * and bundles, against a backend holding prepared reports.
 */
class StaffJobsTest {

    /** Backend state: reports #11 (accepted, high priority, evidence), #12 (pending) and #13 (declined). */
    static String state(int extraPending) {
        // The three fixed reports come first, so with no extras the inbox holds exactly #11, #12
        // and #13, which later tests reach by slots 0, 1 and 2.
        List<String> reports = new ArrayList<>(List.of(
                report(11, "Griefer", "accepted", "high", "[\"https://clips.example/1\"]", "2026-01-01T10:00:00Z"),
                report(12, "Griefer", "pending", "normal", "[]", "2026-01-02T10:00:00Z"),
                report(13, "Spammer", "declined", "low", "[]", "2026-01-03T10:00:00Z")));
        for (int i = 0; i < extraPending; i++) {
            // Extra pending reports get ids from 200 upward. i % 50 keeps the seconds field
            // between 10 and 59, so each timestamp stays two digits and parses for any count of
            // extras.
            reports.add(report(200 + i, "Bulk" + i, "pending", "normal", "[]", "2026-02-01T10:00:" + (10 + i % 50) + "Z"));
        }
        // User 2 is Alice, the reporter_id of every seeded report, so her trust score comes from
        // these three reports: one accepted, one declined and one pending.
        return "{\"next_id\": 1000, \"communities\": [{\"code\": \"" + PluginHarness.COMMUNITY + "\", \"owner_user_id\": 1,"
                + " \"api_keys\": [], \"servers\": []}], \"users\": [{\"id\": 1, \"name\": \"owner\"}, {\"id\": 2, \"name\": \"Alice\"}],"
                + " \"reports\": [" + String.join(",", reports) + "]}";
    }

    /**
     * The evidence argument is spliced in as raw JSON, so callers pass an array literal such as
     * "[]" rather than a quoted string.
     */
    private static String report(long id, String offender, String status, String priority, String evidence, String created) {
        return "{\"id\": " + id + ", \"community_code\": \"" + PluginHarness.COMMUNITY + "\", \"offender_username\": \"" + offender
                + "\", \"category\": \"griefing\", \"description\": \"Broke the spawn castle with TNT\", \"reporter\": \"Alice\","
                + " \"reporter_id\": 2, \"source_platform\": \"minecraft\", \"status\": \"" + status + "\", \"priority\": \"" + priority
                + "\", \"evidence\": " + evidence + ", \"reviewer_notes\": \"Checked the logs\", \"claimed_by\": \"ModMax\","
                + " \"created_at\": \"" + created + "\", \"updated_at\": \"" + created + "\"}";
    }

    static PluginHarness start(Object... settings) throws Exception {
        // The default start seeds no extra reports and passes any settings on as name and value
        // pairs.
        return PluginHarness.startWith(state(0), true, false, settings);
    }

    @Test
    void inboxDetailNoteAndArchive() throws Exception {
        try (PluginHarness h = start()) {
            Player op = h.join("Op", true, 0);
            h.type(op, "/rt reports");
            h.await(op, "Welcome to the staff inbox!");
            Inventory inbox = h.awaitMenu(op, "Staff Reports (Page 1/1)");
            assertEquals("#11 - Griefer", PluginHarness.name(inbox, 0));
            assertEquals("#12 - Griefer", PluginHarness.name(inbox, 1));
            assertEquals("#13 - Spammer", PluginHarness.name(inbox, 2));

            // Slot 47 switches to the pending filter. The wait needs a new inventory whose first
            // item is #12 and whose slot 1 is empty, because only #12 is pending.
            h.click(op, 47);
            PluginHarness.waitFor(() -> op.getOpenInventory() != null && op.getOpenInventory().getTopInventory() != inbox
                    && "#12 - Griefer".equals(PluginHarness.name(op.getOpenInventory().getTopInventory(), 0))
                    && op.getOpenInventory().getTopInventory().getItem(1) == null, "the pending filter");
            // Slot 46 clears the filter. An item in slot 2 again means all three reports are
            // listed.
            h.click(op, 46);
            PluginHarness.waitFor(() -> op.getOpenInventory().getTopInventory().getItem(2) != null, "all reports again");

            h.click(op, 0);
            Inventory detail = h.awaitMenu(op, "Report #11");
            // Alice's reviewed reports are #11, accepted, and #13, declined, so her score is 1 of
            // 2, shown as 50%. Her total of 3 also counts the pending #12.
            assertEquals(List.of("§e50%", "§7Total reports: §f3"), detail.getItem(2).getItemMeta().getLore());
            assertTrue(detail.getItem(15).getItemMeta().getLore().contains("§8- https://clips.example/1"));

            // Slot 42 starts note entry: the player's next chat line becomes the note.
            h.click(op, 42);
            h.await(op, "Type your note for report #11 in chat.");
            h.type(op, "Spoke to the player");
            h.await(op, "Note added to report #11.");
            h.type(op, "/rt reports");
            h.awaitMenu(op, "Staff Reports");
            h.click(op, 0);
            Inventory reopened = h.awaitMenu(op, "Report #11");
            // The reopened detail must show the note under the author's name, which proves the
            // note was stored and read back.
            assertTrue(reopened.getItem(17).getItemMeta().getLore().get(2).endsWith("Op§7: §fSpoke to the player"));

            // Slot 44 toggles archiving. The detail menu then shows "Unarchive" in the same slot.
            h.click(op, 44);
            h.await(op, "Report #11 archived.");
            // The detail reopens with the new state before the next command.
            PluginHarness.waitFor(() -> op.getOpenInventory() != null && op.getOpenInventory().getTopInventory().getItem(44) != null
                    && "Unarchive".equals(PluginHarness.name(op.getOpenInventory().getTopInventory(), 44)), "the Unarchive button");
            h.type(op, "/rt reports");
            PluginHarness.waitFor(() -> op.getOpenInventory() != null
                    && org.bukkit.ChatColor.stripColor(op.getOpenInventory().getTopInventory().getTitle()).contains("Staff Reports")
                    && "#12 - Griefer".equals(PluginHarness.name(op.getOpenInventory().getTopInventory(), 0)), "#11 gone from the inbox");
            // Slot 52 of the inbox opens the archived list, where #11 now sits on its own.
            h.click(op, 52);
            Inventory archived = h.awaitMenu(op, "Archived Reports");
            assertEquals("#11 - Griefer", PluginHarness.name(archived, 0));
            h.click(op, 0);
            h.awaitMenu(op, "Report #11");
            h.click(op, 44);
            h.await(op, "Report #11 unarchived.");
            // Unarchiving must also clear the entry in the local archive repository, not only
            // change the menu.
            assertFalse(h.plugin.getLocalArchiveRepository().isArchived(11));
        }
    }

    @Test
    void kickAndBanRunTheTemplatesAsConsole() throws Exception {
        // Renaming the offender of #13 to "Spammer Alt" gives it a name with a space, which the
        // kick button has to refuse.
        String state = state(0).replace("\"Spammer\"", "\"Spammer Alt\"");
        // The custom ban template uses {report_id}, which is filled with the bare number (11)
        // rather than "#11".
        try (PluginHarness h = PluginHarness.startWith(state, true, false, "moderation.ban_command", "ban {player} Report {report_id}")) {
            Player op = h.join("Op", true, 0);
            Player griefer = h.join("Griefer", false, 10);
            Player spammer = h.join("Spammer", false, 10);
            openDetail(h, op, 2, "Report #13");
            h.click(op, 38);
            h.await(op, "Kick not run: the offender name is not a single player name.");
            // The refused kick must leave the player named Spammer online.
            assertTrue(spammer.isOnline());
            openDetail(h, op, 0, "Report #11");
            h.click(op, 38);
            // Slot 38 kicks. With no custom template, the console runs "kick Griefer Report #11",
            // and the player goes offline.
            h.awaitOutput("[console] issued: /kick Griefer Report #11");
            h.await(op, "Kicked Griefer (report #11)");
            assertFalse(griefer.isOnline());
            openDetail(h, op, 0, "Report #11");
            // Slot 40 runs the ban template as the console.
            h.click(op, 40);
            h.awaitOutput("[console] issued: /ban Griefer Report 11");
        }
    }

    @Test
    void webAndEvidenceLinks() throws Exception {
        try (PluginHarness h = start()) {
            Player op = h.join("Op", true, 0);
            openDetail(h, op, 0, "Report #11");
            h.click(op, 8);
            // Slot 8 sends a chat link to the report's page on the backend URL and closes the
            // menu.
            assertTrue(h.await(op, "Click to view report #11 on web").endsWith("[link: " + h.backend.url() + "/report/?report_id=11]"));
            assertNull(op.getOpenInventory());
            openDetail(h, op, 0, "Report #11");
            h.click(op, 15);
            // Slot 15 lists each evidence URL in chat as its own link.
            h.await(op, "Evidence for report #11");
            h.await(op, "- https://clips.example/1 [link: https://clips.example/1]");
        }
    }

    @Test
    void permissionIsCheckedOnCommandsAndButtons() throws Exception {
        // The settings write a permission file that grants dalvatix.staff to the player Mod when
        // he joins.
        try (PluginHarness h = start("file:test-perms.yml", "perms:\n  Mod: [dalvatix.staff]\n")) {
            Player alice = h.join("Alice", false, 120);
            for (String command : List.of("/rt reports", "/rt history Griefer", "/rt stats", "/rt bundles")) {
                h.type(alice, command);
            }
            // Alice lacks the node, so each of the four commands must answer with the same
            // refusal.
            assertEquals(4, alice.getMessages().stream().filter(m -> m.endsWith("You do not have permission.")).count());

            // Not an operator: test-perms.yml grants the node on join (RT_E2E=1).
            Player mod = h.join("Mod", false, 0);
            openDetail(h, mod, 0, "Report #11");
            // The node is revoked after the detail menu is already open, so the kick click must
            // check the permission again, cancel the action and close the menu.
            mod.addAttachment(h.plugin).setPermission("dalvatix.staff", false);
            mod.recalculatePermissions();
            h.click(mod, 38);
            h.await(mod, "Your staff permission has been revoked. Action cancelled.");
            assertNull(mod.getOpenInventory());
        }
    }

    @Test
    void historyStatsAndBundles() throws Exception {
        try (PluginHarness h = start()) {
            Player op = h.join("Op", true, 0);
            h.type(op, "/rt history Griefer");
            h.await(op, "=== Player History: Griefer ===");
            // Griefer is the offender of #11 and #12, both reported by Alice, giving 2 reports and
            // 1 unique reporter.
            h.await(op, "Total Reports: 2");
            h.await(op, "Unique Reporters: 1");
            h.type(op, "/rt history Nobody");
            h.await(op, "No report history found for: Nobody");
            h.type(op, "/rt stats");
            // The seeded statuses give 1 each. Offenders are Griefer and Spammer (2), and every
            // report is in griefing (3).
            h.await(op, "Reports: 3 total (1 pending, 1 accepted, 1 declined)");
            h.await(op, "Offenders: 2 tracked");
            h.await(op, "Top categories: griefing (3)");

            h.type(op, "/rt bundles");
            Inventory bundles = h.awaitMenu(op, "Bundled Reports");
            // Reports are bundled by offender: Griefer has two reports, #11 and #12.
            assertEquals("Griefer (2 reports)", PluginHarness.name(bundles, 0));
            h.click(op, 0);
            Inventory targetReports = h.awaitMenu(op, "Staff Reports");
            assertEquals("#11 - Griefer", PluginHarness.name(targetReports, 0));
            // Clicking a bundle opens the inbox for that target only, so #13 of Spammer is absent
            // and slot 2 stays empty.
            assertNull(targetReports.getItem(2));

            // From the console, without a leading slash, the command prints a text summary instead
            // of opening a menu.
            h.type(h.server.getConsoleSender(), "rt bundles");
            h.awaitOutput("=== Bundled Reports (2 targets) ===");
        }
    }

    @Test
    void offlineInboxFallsBackToLocalOutbox() throws Exception {
        try (PluginHarness h = start()) {
            Player op = h.join("Op", true, 0);
            // The report is queued only in the local outbox. Its returned id becomes the "#id"
            // shown in the offline inbox.
            long id = h.plugin.getOutboxRepository().insert("{\"offender_username\":\"LocalGuy\",\"category\":\"spam\","
                    + "\"description\":\"spam in chat\",\"evidence_urls\":[\"https://e.example/x\"]}", "k-local");
            // Stopping the backend makes the inbox fall back to local data, which is marked by the
            // "(Offline)" title prefix and the "Offline Mode" item in slot 51.
            h.backend.stop();
            h.type(op, "/rt reports");
            Inventory offline = h.awaitMenu(op, "(Offline) Staff Reports");
            assertEquals("#" + id + " - LocalGuy", PluginHarness.name(offline, 0));
            assertEquals("Offline Mode", PluginHarness.name(offline, 51));
            h.click(op, 0);
            Inventory detail = h.awaitMenu(op, "(Offline) Report #" + id);
            assertTrue(detail.getItem(15).getItemMeta().getLore().contains("§8- https://e.example/x"));
        }
        // /dev/null is not a directory, so the SQLite file cannot be created, and the offline
        // inbox has no local reports to show.
        try (PluginHarness h = start("storage.sqlite_path", "/dev/null/reports.db")) {
            Player op = h.join("Op", true, 0);
            h.backend.stop();
            h.type(op, "/rt reports");
            h.await(op, "no local reports cached");
        }
    }

    @Test
    void inboxPagesAreClampedAndArchiveIsSplitOut() throws Exception {
        // 3 seeded reports plus 47 extras make 50 reports, more than one page holds.
        try (PluginHarness h = PluginHarness.startWith(state(47), true, false)) {
            Player op = h.join("Op", true, 0);
            h.type(op, "/rt reports");
            Inventory first = h.awaitMenu(op, "Staff Reports (Page 1/2)");
            assertEquals("Next Page", PluginHarness.name(first, 53));
            h.plugin.getLocalArchiveRepository().archive(13, UUID.randomUUID(), "Op");
            // Asking for page 9 of a two-page list must give the last page, not an error or an
            // empty page.
            h.onMain(() -> h.plugin.getStaffReportsListener().openReportsList(op, 9));
            Inventory last = h.awaitMenu(op, "Staff Reports (Page 2/2)");
            assertEquals("Previous Page", PluginHarness.name(last, 45));
            // 50 reports, one archived: 45 on page 1 and 4 on page 2.
            assertTrue(last.getItem(3) != null && last.getItem(4) == null);
            h.click(op, 52);
            Inventory archived = h.awaitMenu(op, "Archived Reports (Page 1/1)");
            assertEquals("#13 - Spammer", PluginHarness.name(archived, 0));
            assertNull(archived.getItem(1));
        }
    }

    @Test
    void noteRules() throws Exception {
        try (PluginHarness h = start()) {
            Player op = h.join("Op", true, 0);
            openDetail(h, op, 0, "Report #11");
            h.click(op, 42);
            // A note made only of spaces is rejected, and entry stays active.
            h.type(op, "   ");
            h.await(op, "Note cannot be empty. Type text or 'cancel'.");
            // "cancel" is matched without regard to case.
            h.type(op, "CANCEL");
            h.await(op, "Note entry cancelled.");
            h.type(op, "now this is plain chat");
            // After cancelling, the player's chat goes out as normal chat again instead of
            // becoming a note.
            h.await(op, "<Op> now this is plain chat");

            openDetail(h, op, 0, "Report #11");
            h.click(op, 42);
            h.type(op, "x".repeat(600));
            h.await(op, "Note added to report #11.");
            // A 600-character note is stored cut down to its first 500 characters.
            assertEquals(500, h.plugin.getLocalNotesRepository().listNotes(11).get(0).note().length());
        }
    }

    @Test
    void apiClientsParseTheBackendAndReportItsErrors() throws Exception {
        try (PluginHarness h = start()) {
            OkHttpClient http = new OkHttpClient();
            ReportsApiClient reports = new ReportsApiClient(h.backend.url(), h.apiKey, http);
            reports.setCommunityCode(PluginHarness.COMMUNITY);
            // With 3 reports and 2 per page, the page count is (3 + 2 - 1) / 2 = 2.
            assertEquals(2, reports.fetchReports(1, 2).totalPages());
            assertEquals(List.of(12L), reports.fetchReports(1, 10, "pending").reports().stream().map(r -> r.id()).toList());
            // The backend matches the status filter exactly, so getting all 3 reports back means
            // the client left the unknown status out of the request.
            assertEquals(3, reports.fetchReports(1, 10, "bogus").reports().size());
            ReportDetail detail = reports.fetchReport(11);
            assertEquals(List.of("https://clips.example/1"), detail.evidence());
            assertEquals("ModMax", detail.claimedBy());
            IOException missing = assertThrows(IOException.class, () -> reports.fetchReport(999));
            // The backend's 404 message is passed on after an "HTTP 404: " prefix.
            assertTrue(missing.getMessage().startsWith("HTTP 404: No report #999"), missing.getMessage());

            assertNull(new OffenderApiClient(h.backend.url(), h.apiKey, http).fetchOffender("Nobody"));
            // This is Alice's score as the backend computes it: 1 accepted out of 2 reviewed, 0.5.
            assertEquals(0.5f, new TrustScoreApiClient(h.backend.url(), h.apiKey, http).fetchTrustScore(2).score());
            StatsResponse stats = new StatsApiClient(h.backend.url(), h.apiKey, http).fetchStats();
            assertEquals("free", stats.tier());
            assertEquals(3, stats.bySource().get("minecraft"));

            IOException denied = assertThrows(IOException.class,
                    () -> new StatsApiClient(h.backend.url() + "/", "rt_wrong", http).fetchStats());
            // The base URL ends with "/", and the answer is a 401 rather than a no-route 404. So
            // the client joined the path without a double slash, and the backend rejected the
            // unknown key.
            assertEquals("HTTP 401: The API key is not valid. (rest_invalid_api_key)", denied.getMessage());
        }
    }

    /**
     * Opens the inbox and clicks the report in the given slot, then waits for the detail menu with
     * the given title.
     */
    private static void openDetail(PluginHarness h, Player op, int slot, String title) throws Exception {
        h.type(op, "/rt reports");
        h.awaitMenu(op, "Staff Reports");
        h.click(op, slot);
        h.awaitMenu(op, title);
    }
}
