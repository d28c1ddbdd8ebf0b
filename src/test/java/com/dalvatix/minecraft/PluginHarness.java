/*
 * Starts the plug-in the way a server loads it: a console host loads it from the compiled classes
 * folder and enables it against a local backend, both rooted in a new temporary folder. startWith
 * prepares the folder and any backend state, and the constructor writes config.yml, activating
 * with a setup token when configured, and then starts the host with its output copied into a
 * buffer. The other methods run actions on the server's main thread and poll for messages, output,
 * menus or audit lines for up to 10 s. close stops the host and then the backend, so each harness
 * belongs in try-with-resources.
 */
package com.dalvatix.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

import standin.backend.BackendStandIn;
import standin.host.ConsoleHost;
import standin.litebans.LiteBansStandIn;

/**
 * Runs the plug-in as a server runs it: the host stand-in loads it from the build's classes folder
 * and enables it against a backend stand-in, both in a fresh folder.
 */
final class PluginHarness implements AutoCloseable {

    /**
     * Path prefix of the backend's REST endpoints.
     */
    static final String API = "/wp-json/rt/v1";
    /** The community every configured test server joins; prepared backend state may hold its reports. */
    static final String COMMUNITY = "RT-TEST01";

    final Path root;
    final BackendStandIn backend;
    final Server server;
    final DalvaTixPlugin plugin;
    final String apiKey;
    final String communityCode;
    /**
     * A synchronized buffer, because the server writes output while the test thread polls it.
     */
    private final StringBuffer output = new StringBuffer();

    private PluginHarness(Path root, BackendStandIn backend, boolean configured, boolean withLiteBans,
                          Object... settings) throws Exception {
        this.root = root;
        this.backend = backend;
        // The folder the plug-in's classes were loaded from, which also holds its default
        // config.yml.
        File classes = new File(DalvaTixPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(classes, "config.yml"));
        config.set("api.base_url", backend.url());
        config.set("storage.sqlite_path", root.resolve("plugins/DalvaTix/reports.db").toString());
        // Health checks run every 10 s, so waits of up to 10 s can see a fresh result.
        config.set("health.check_interval_seconds", 10);
        // Tests run the sync workers themselves.
        config.set("sync.interval_seconds", 3600);
        if (configured) {
            // Activation: the backend mints a setup token for COMMUNITY, the POST exchanges it,
            // and the response supplies the API key, community code and server id written into the
            // config.
            JsonObject credentials = JsonParser.parseString(post(backend.url() + API + "/setup/activate",
                    "{\"token\":\"" + backend.mintSetupToken(COMMUNITY)[0] + "\"}")).getAsJsonObject();
            config.set("api.api_key", credentials.get("api_key").getAsString());
            config.set("community.code", credentials.get("community_code").getAsString());
            config.set("server.id", credentials.get("server_id").getAsString());
        }
        // Settings come as key, value pairs, so an odd count would index past the end of the
        // array.
        for (int i = 0; i < settings.length; i += 2) {
            String key = (String) settings[i];
            // A key starting with "file:" names a file in the data folder; the five-character
            // prefix is stripped.
            if (key.startsWith("file:")) {
                // A file for the data folder, such as test-perms.yml.
                Files.writeString(root.resolve("plugins/DalvaTix").resolve(key.substring(5)), (String) settings[i + 1]);
            } else {
                // Other keys override config paths, applied after activation so a test can replace
                // the issued key.
                config.set(key, settings[i + 1]);
            }
        }
        config.save(root.resolve("plugins/DalvaTix/config.yml").toFile());
        // Both are empty strings when the plug-in is not configured.
        this.apiKey = config.getString("api.api_key", "");
        this.communityCode = config.getString("community.code", "");

        // Copies every host write into the buffer and also to standard out, so output stays
        // visible in the test log.
        OutputStream sink = new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array write, so both paths append the same way.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                output.append(new String(b, off, len, StandardCharsets.UTF_8));
                System.out.write(b, off, len);
            }
        };
        List<File> sources = new ArrayList<>();
        // The LiteBans classes are loaded only on request and are listed before the plug-in's
        // classes.
        if (withLiteBans) {
            sources.add(new File(LiteBansStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        }
        sources.add(classes);
        this.server = ConsoleHost.start(root.toFile(), new PrintStream(sink, true, StandardCharsets.UTF_8), sources);
        this.plugin = (DalvaTixPlugin) server.getPluginManager().getPlugin("DalvaTix");
    }

    /** A configured plug-in; settings are config paths and values written over config.yml. */
    static PluginHarness start(Object... settings) throws Exception {
        return startWith(null, true, false, settings);
    }

    /** stateJson, when given, is the backend's state file before it starts. */
    static PluginHarness startWith(String stateJson, boolean configured, boolean withLiteBans, Object... settings)
            throws Exception {
        Path root = Files.createTempDirectory("dalvatix-test");
        Files.createDirectories(root.resolve("plugins/DalvaTix"));
        if (stateJson != null) {
            Files.writeString(root.resolve("backend-state.json"), stateJson);
        }
        BackendStandIn backend = BackendStandIn.start(0, root.resolve("backend-state.json"));
        return new PluginHarness(root, backend, configured, withLiteBans, settings);
    }

    /** Runs on the server's main thread and waits for it. */
    void onMain(Runnable action) throws InterruptedException {
        // The latch lets the test thread block until the scheduled task has run, even when the
        // action throws.
        CountDownLatch done = new CountDownLatch(1);
        server.getScheduler().runTask(plugin, () -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("main thread did not run the action");
        }
    }

    Player join(String name, boolean op, int minutes) throws InterruptedException {
        // A one-element array carries the player out of the lambda.
        Player[] player = new Player[1];
        onMain(() -> player[0] = server.join(name, op, minutes));
        return player[0];
    }

    /** What a player types (chat, or a /command), or the console (a command without slash). */
    void type(CommandSender sender, String line) throws InterruptedException {
        onMain(() -> {
            // Players send their line as chat, so a leading slash makes it a command; anything
            // else goes in as a console command.
            if (sender instanceof Player player) {
                server.chat(player, line);
            } else {
                server.consoleCommand(line);
            }
        });
    }

    void click(Player player, int slot) throws InterruptedException {
        // Fires a click on the given slot of the player's open inventory on the main thread.
        onMain(() -> server.getPluginManager().callEvent(new InventoryClickEvent(player.getOpenInventory(), slot)));
    }

    /** The first message to the player containing the text, waiting for it up to 10 s. */
    String await(Player player, String text) {
        return waitFor(() -> player.getMessages().stream().filter(m -> m.contains(text)).findFirst().orElse(null),
                player.getName() + " to be told \"" + text + "\"; got " + player.getMessages());
    }

    /** The server output (log lines, console, menus) once it contains the text. */
    String awaitOutput(String text) {
        // Returns the whole output, not just the matching line, so callers can check other text
        // too.
        return waitFor(() -> output.indexOf(text) >= 0 ? output.toString() : null, "output containing \"" + text + "\"");
    }

    /** The menu open to the player once its title contains the text. */
    Inventory awaitMenu(Player player, String title) {
        return waitFor(() -> player.getOpenInventory() != null
                        && org.bukkit.ChatColor.stripColor(player.getOpenInventory().getTopInventory().getTitle()).contains(title)
                        ? player.getOpenInventory().getTopInventory() : null,
                player.getName() + " to see menu \"" + title + "\"");
    }

    static String name(Inventory menu, int slot) {
        return org.bukkit.ChatColor.stripColor(menu.getItem(slot).getItemMeta().getDisplayName());
    }

    /**
     * Polls every 25 ms for up to 10 s. Both null and Boolean.FALSE mean "not yet", so a probe may
     * return either a found value or a boolean condition.
     */
    static <T> T waitFor(Supplier<T> probe, String what) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (System.currentTimeMillis() < deadline) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    void awaitHealthy() {
        // isAuthenticated is compared with Boolean.TRUE, so an unknown result counts as not yet.
        waitFor(() -> plugin.getHealthCheckService().isHealthy() && Boolean.TRUE.equals(plugin.getHealthCheckService().isAuthenticated()),
                "a healthy, authenticated backend");
    }

    /** GET of a backend endpoint with this server's API key. */
    JsonObject get(String path) throws Exception {
        // Authenticated with the API key from config, so a test that overrode it sees the
        // backend's answer for that key.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(backend.url() + API + path)).header("X-RT-API-Key", apiKey).build(),
                HttpResponse.BodyHandlers.ofString());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /** The response body of a POST, as a browser form or the plug-in would send it. */
    static String post(String url, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    String auditLog() throws Exception {
        Path audit = root.resolve("plugins/DalvaTix/audit.log");
        // An audit log that does not exist yet reads as empty, which is not an error.
        return Files.exists(audit) ? Files.readString(audit) : "";
    }

    /** Waits for a line of plugins/DalvaTix/audit.log containing the text. */
    void awaitAudit(String text) {
        waitFor(() -> {
            try {
                return auditLog().contains(text);
            } catch (Exception e) {
                return false;
            }
        }, "the audit line \"" + text + "\"");
    }

    @Override
    public void close() {
        // The host is stopped before the backend, so the plug-in shuts down while the backend
        // still answers.
        new ConsoleHost(server).stop();
        backend.stop();
    }
}
