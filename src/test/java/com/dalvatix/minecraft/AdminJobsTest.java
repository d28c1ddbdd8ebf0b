/*
 * Runs the plugin end to end through a harness and checks the operator and console jobs by what a
 * player or the console sees, what the audit log and saved config.yml hold, and what the outbox
 * and health service report. Each test starts its own harness in try-with-resources, so no state
 * carries over between tests and the harness is closed even when an assertion fails. Most checks
 * wait for a message to show up rather than reading it at once, because the replies come from
 * background work against the harness's backend.
 */
package com.dalvatix.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvatix.libs.okhttp3.OkHttpClient;
import com.dalvatix.minecraft.service.ConfigIssue;
import com.dalvatix.minecraft.service.ConfigValidator;
import com.dalvatix.minecraft.service.HealthCheckService;
import com.dalvatix.minecraft.service.HealthState;
import com.dalvatix.minecraft.storage.OutboxRepository;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The operator's and console's jobs: setup and activation, key, code, reload, queue, and the
 * background work on enable and reload.
 */
class AdminJobsTest {

    /** The seconds that the cooldown message names when a player reports twice in a row. */
    private static int cooldownAfterAReport(PluginHarness h) throws InterruptedException {
        // Alice is not an operator, so the second report in a row hits the player cooldown rather
        // than being let through.
        Player alice = h.join("Alice", false, 120);
        h.type(alice, "/report Griefer");
        h.await(alice, "Click to complete your report");
        h.type(alice, "/report Spammer");
        String message = h.await(alice, "You are on cooldown.");
        // Keeps only the digits after "Please wait " and before "s", e.g. "... Please wait 28s."
        // gives 28; if the text does not match, replaceAll leaves the whole message and parseInt
        // throws, failing the test.
        return Integer.parseInt(message.replaceAll(".*Please wait (\\d+)s.*", "$1"));
    }

    private static String savedConfig(PluginHarness h, String path) {
        // Reads config.yml from disk, not the in-memory config, so it proves the value was saved;
        // a missing path gives null.
        return YamlConfiguration.loadConfiguration(h.root.resolve("plugins/DalvaTix/config.yml").toFile()).getString(path);
    }

    @Test
    void deviceActivationSetsUpTheServer() throws Exception {
        try (PluginHarness h = PluginHarness.startWith(null, false, false)) {
            h.awaitOutput("DalvaTix setup is incomplete.");
            Player op = h.join("Op", true, 0);
            h.type(op, "/rt setup");
            // The 14 characters of two spaces plus "Enter code: " are cut off, so the message must
            // start with exactly that text for the code to come out clean.
            String code = h.await(op, "Enter code: ").substring("  Enter code: ".length());
            // The code is passed as the assertion message, so a failure shows what was actually
            // sent.
            assertTrue(h.backend.url().length() > 0 && code.matches("[A-Z0-9]{8}"), code);
            // Posting the code to /activate claims it on the backend, as the person finishing
            // setup in a browser would.
            PluginHarness.post(h.backend.url() + "/activate", "code=" + code);
            h.await(op, "Setup complete! Your server is now connected to DalvaTix.");
            h.await(op, "Connected and authenticated");
            assertTrue(h.plugin.getPluginConfig().isConfigured());
            assertTrue(savedConfig(h, "api.api_key").startsWith("rt_"));
            assertTrue(h.auditLog().contains("SETUP_COMPLETED | - | - | Setup via device activation by Op"));

            h.type(op, "/rt setup");
            h.await(op, "This server is already configured.");
            h.await(op, "/rt setup --force");
            // Typed twice before a code arrives: cancelling stops both, so the first code, claimed
            // after that, configures nothing.
            h.type(op, "/rt setup --force");
            h.type(op, "/rt setup --force");
            // Three codes in total: the one from the first setup plus one for each forced run.
            PluginHarness.waitFor(() -> op.getMessages().stream().filter(m -> m.contains("Enter code:")).count() == 3, "two more codes");
            h.type(op, "/rt setup cancel");
            h.await(op, "Activation cancelled.");
            assertTrue(h.plugin.getSetupService().getActivationPollingTasks().isEmpty());
            // skip(1) passes over the first setup's code and takes the first of the two forced
            // ones.
            String first = op.getMessages().stream().filter(m -> m.contains("Enter code:")).skip(1).findFirst().orElseThrow();
            PluginHarness.post(h.backend.url() + "/activate", "code=" + first.substring("  Enter code: ".length()));
            // Leaves polling time to pick up the claim if it were still running; the count then
            // proves only the first setup completed.
            Thread.sleep(6000);
            assertEquals(1, op.getMessages().stream().filter(m -> m.contains("Setup complete!")).count());
        }
    }

    @Test
    void setupTokenConfiguresFromConsoleOnce() throws Exception {
        try (PluginHarness h = PluginHarness.startWith(null, false, false)) {
            // The harness returns an array whose first element is the token.
            String token = h.backend.mintSetupToken(PluginHarness.COMMUNITY)[0];
            h.type(h.server.getConsoleSender(), "rt setup");
            h.awaitOutput("Console activation requires an activation code.");
            h.type(h.server.getConsoleSender(), "rt setup " + token);
            h.awaitOutput("Setup complete! API key and community code configured.");
            h.awaitOutput("Connected and authenticated");
            assertEquals(PluginHarness.COMMUNITY, savedConfig(h, "community.code"));
            // Even with --force a used token is refused, so one token configures only once.
            h.type(h.server.getConsoleSender(), "rt setup " + token + " --force");
            h.awaitOutput("The setup token is unknown or has already been used.");
        }
    }

    @Test
    void claimCodeIsPolledOnce() throws Exception {
        // One community plus a device code for each poll outcome; UNKNOWN1 is left out so its poll
        // gets a 404.
        String codes = "{\"communities\": [{\"code\": \"RT-CLAIM1\", \"api_keys\": [\"rt_claimedkey\"], \"servers\": []}],"
                + " \"device_codes\": ["
                + "{\"code\": \"PENDING1\", \"expires_at\": \"2999-01-01T00:00:00Z\"},"
                + "{\"code\": \"EXPIRED1\", \"expires_at\": \"2000-01-01T00:00:00Z\"},"
                + "{\"code\": \"NOCREDS1\", \"expires_at\": \"2999-01-01T00:00:00Z\", \"community_code\": \"RT-CLAIM1\"},"
                + "{\"code\": \"CLAIMED1\", \"expires_at\": \"2999-01-01T00:00:00Z\", \"community_code\": \"RT-CLAIM1\","
                + " \"api_key\": \"rt_claimedkey\", \"server_id\": \"srv-claimed\"}]}";
        try (PluginHarness h = PluginHarness.startWith(codes, false, false)) {
            Player op = h.join("Op", true, 0);
            // "abc" fails the format check before any poll reaches the backend.
            h.type(op, "/rt setup abc");
            h.await(op, "Invalid activation code format.");
            h.type(op, "/rt setup PENDING1");
            h.await(op, "Code not yet claimed.");
            h.type(op, "/rt setup EXPIRED1");
            h.await(op, "Activation code expired.");
            h.type(op, "/rt setup NOCREDS1");
            h.await(op, "Activation claimed but credentials missing from response.");
            h.type(op, "/rt setup UNKNOWN1");
            h.await(op, "Poll failed (HTTP 404).");
            h.type(op, "/rt setup CLAIMED1");
            h.await(op, "Setup complete! Server connected to DalvaTix.");
            assertEquals("RT-CLAIM1", h.plugin.getPluginConfig().getCommunityCode());
            assertEquals("srv-claimed", savedConfig(h, "server.id"));
        }
    }

    @Test
    void keyAndCodeAreCheckedSavedAndTested() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            Player op = h.join("Op", true, 0);
            Player alice = h.join("Alice", false, 120);
            h.type(alice, "/rt key rt_x");
            h.await(alice, "You do not have permission.");
            h.type(op, "/rt key abc");
            h.await(op, "Invalid API key. Must start with 'rt_'.");
            h.type(op, "/rt code rt-abc12");
            h.await(op, "Invalid code. Expected format: RT-XXXXXX");

            // A well-formed key the backend does not know is still saved; the auth test afterwards
            // reports the failure.
            h.type(op, "/rt key rt_unknownkey");
            h.await(op, "API key saved. Plugin reloaded.");
            h.await(op, "Saved but auth failed: Connected but not authenticated");
            assertEquals("rt_unknownkey", savedConfig(h, "api.api_key"));

            h.type(op, "/rt key " + h.apiKey);
            h.await(op, "Connected and authenticated");
            h.type(op, "/rt code RT-ABC123");
            h.await(op, "Community code saved. Plugin reloaded.");
            assertEquals("RT-ABC123", h.plugin.getPluginConfig().getCommunityCode());
        }
    }

    @Test
    void reloadRebuildsServicesAndAudits() throws Exception {
        // The harness is kept outside the try so the audit log can be read after close, which is
        // where PLUGIN_STOPPED gets written.
        PluginHarness h = PluginHarness.start();
        try (h) {
            h.awaitOutput("DalvaTix is configured and ready.");
            Player op = h.join("Op", true, 0);
            var before = h.plugin.getReportService();
            // The replace needs the file to hold exactly "cooldown_seconds: 30"; otherwise nothing
            // changes and the check for 7 fails.
            Files.writeString(h.root.resolve("plugins/DalvaTix/config.yml"),
                    Files.readString(h.root.resolve("plugins/DalvaTix/config.yml")).replace("cooldown_seconds: 30", "cooldown_seconds: 7"));
            h.type(op, "/rt reload");
            h.await(op, "DalvaTix config reloaded.");
            assertEquals(7, h.plugin.getPluginConfig().getCooldownSeconds());
            // Identity comparison, so it proves the reload built a new report service instead of
            // updating the old one.
            assertTrue(before != h.plugin.getReportService());
            h.awaitAudit("CONFIG_RELOADED | - | - | Config reloaded by Op");
        }
        String audit = Files.readString(h.root.resolve("plugins/DalvaTix/audit.log"));
        assertTrue(audit.contains("PLUGIN_STARTED | - | - | Plugin enabled"));
        assertTrue(audit.contains("PLUGIN_STOPPED | - | - | Plugin disabled"));
    }

    @Test
    void queueListsFreshRetryingAndDeadLetterEntries() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            OutboxRepository outbox = h.plugin.getOutboxRepository();
            // In the fresh outbox table the three inserts get ids 1, 2 and 3, which the "#1" and
            // "#2" checks below rely on.
            outbox.insert("{\"offender_username\":\"Fresh\"}", "k1");
            long retrying = outbox.insert("{\"offender_username\":\"Retry\"}", "k2");
            // computeBackoffSeconds(0) is 30 s, and the row ends with attempts 1 and still
            // pending, so it counts as retrying, not fresh.
            outbox.markFailed(retrying, "HTTP 503", OutboxRepository.computeBackoffSeconds(0));
            // The dead-letter update also counts an attempt, leaving "Pending (1)" for the fresh
            // row only.
            outbox.moveToDeadLetter(outbox.insert("{\"offender_username\":\"Dead\"}", "k3"));
            h.type(h.server.getConsoleSender(), "rt queue");
            String out = h.awaitOutput("Dead-letter: 1");
            assertTrue(out.contains("Pending (1):"));
            assertTrue(out.contains("#1 Fresh (age: "));
            assertTrue(out.contains("#2 Retry (attempts: 1, error: HTTP 503)"));
        }
    }

    @Test
    void backoffDoublesUpToAnHour() {
        // 30 << 0, << 1 and << 2 give 30, 60 and 120; 30 << 7 is 3840, capped to 3600; 40 is
        // clamped to exponent 7 before the shift, so the shift stays small.
        assertEquals(List.of(30L, 60L, 120L, 3600L, 3600L),
                List.of(0, 1, 2, 7, 40).stream().map(OutboxRepository::computeBackoffSeconds).toList());
    }

    @Test
    void healthStatesFollowTheBackend() throws Exception {
        try (PluginHarness h = PluginHarness.start()) {
            HealthCheckService good = new HealthCheckService(h.backend.url(), h.apiKey, 30_000L, new OkHttpClient());
            // Before any check the state is UNKNOWN.
            assertEquals(HealthState.UNKNOWN, good.getCachedState());
            assertTrue(good.checkHealth());
            assertEquals(Boolean.TRUE, good.isAuthenticated());
            assertEquals("free", good.getTier());
            assertFalse(good.canModerate());

            HealthCheckService wrongKey = new HealthCheckService(h.backend.url(), "rt_wrong", 30_000L, new OkHttpClient());
            // A wrong key still reaches the backend, so the check passes while authentication
            // reads FALSE.
            assertTrue(wrongKey.checkHealth());
            assertEquals(Boolean.FALSE, wrongKey.isAuthenticated());

            h.backend.stop();
            assertFalse(good.checkHealth());
            assertEquals(HealthState.UNHEALTHY, good.getCachedState());
            // With the backend down, authentication is null, meaning unknown, rather than FALSE.
            assertNull(good.isAuthenticated());
            assertTrue(h.auditLog().contains("HEALTH_CHECK_FAILED | - | - | Health check failed (was HEALTHY)"));
        }
    }

    @Test
    void serverSettingsOverrideCooldownAndCategories() throws Exception {
        // The server srv-1 carries a rate limit of 5 and categories in mixed case; the categories
        // are expected back lowercased as a set.
        String state = "{\"communities\": [{\"code\": \"" + PluginHarness.COMMUNITY + "\", \"api_keys\": [\"rt_settingskey\"],"
                + " \"servers\": [{\"id\": \"srv-1\", \"settings\": {\"rate_limit_override\": 5,"
                + " \"allowed_categories\": [\"cheating\", \"Griefing\"], \"auto_priority\": true}}]}]}";
        try (PluginHarness h = PluginHarness.startWith(state, true, false, "api.api_key", "rt_settingskey", "server.id", "srv-1")) {
            assertTrue(cooldownAfterAReport(h) <= 5);
            assertEquals(Set.of("cheating", "griefing"), h.plugin.getPluginConfig().getAllowedCategories());
            h.awaitOutput("[ServerSettings] Auto-priority: true");
        }
        // With an empty server.id the settings for srv-1 are not applied, so the cooldown stays
        // above the override of 5.
        try (PluginHarness h = PluginHarness.startWith(state, true, false, "api.api_key", "rt_settingskey", "server.id", "")) {
            assertTrue(cooldownAfterAReport(h) > 5);
        }
    }

    @Test
    void configValidationFindingsAreLogged() throws Exception {
        // Each template breaks a different rule, and "report" lacks the leading slash a path needs
        // to be appended to the base URL.
        try (PluginHarness h = PluginHarness.start("moderation.kick_command", "kick {player}; op {player}",
                "moderation.ban_command", "op {player}", "api.report_path", "report")) {
            h.awaitOutput("[Config] moderation.kick_command: template contains shell-like chaining");
            h.awaitOutput("[Config] moderation.ban_command: template command 'op' is not in the allowed set");
            // The expected list order is the order the validator checks the fields.
            List<String> fields = new ConfigValidator(h.plugin.getPluginConfig(), false).validateAll().stream()
                    .map(ConfigIssue::field).toList();
            // Outside end-to-end mode an http:// base URL is refused too.
            assertEquals(List.of("api.base_url", "api.report_path", "moderation.kick_command", "moderation.ban_command"), fields);
        }
    }

    @Test
    void namespacedAliasesFollowThePolicy() throws Exception {
        // With the policy off, neither namespaced alias is in the command map and typing one gives
        // the unknown-command reply.
        try (PluginHarness h = PluginHarness.start("commands.keep_namespaced_aliases", false)) {
            Player op = h.join("Op", true, 0);
            assertFalse(h.server.getCommandMap().getKnownCommands().containsKey("dalvatix:rt"));
            assertFalse(h.server.getCommandMap().getKnownCommands().containsKey("dalvatix:report"));
            h.type(op, "/dalvatix:rt help");
            h.await(op, "Unknown command.");
            h.type(op, "/rt help");
            h.await(op, "=== Commands ===");
        }
        // The default keeps the namespaced alias, so "/dalvatix:rt help" works.
        try (PluginHarness h = PluginHarness.start()) {
            Player op = h.join("Op", true, 0);
            h.type(op, "/dalvatix:rt help");
            h.await(op, "=== Commands ===");
        }
    }
}
