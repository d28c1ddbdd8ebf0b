package standin.backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in backend: everything it stores, kept in one JSON file (snake_case keys) that a person may
 * edit before starting it, e.g. to set a report's review status or a server's settings.
 */
final class State {

    long nextId = 1;
    /** POST /report answers 429 past this many reports per API key in one minute. */
    int reportRateLimitPerMinute = 30;
    List<Community> communities = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Report> reports = new ArrayList<>();
    List<Sanction> sanctions = new ArrayList<>();
    List<DeviceCode> deviceCodes = new ArrayList<>();
    List<SetupToken> setupTokens = new ArrayList<>();
    List<Category> categories = new ArrayList<>(List.of(
            new Category("cheating", "Cheating / Hacking", "Unauthorized mods or exploits", 5),
            new Category("harassment", "Harassment", "Bullying, hate speech or threats", 4),
            new Category("griefing", "Griefing", "Destroying builds or stealing", 3),
            new Category("spam", "Spam", "Flooding chat or advertising", 1)));

    static final class Community {
        String code;
        String name;
        long ownerUserId;
        List<String> apiKeys = new ArrayList<>();
        List<ServerEntry> servers = new ArrayList<>();
    }

    static final class ServerEntry {
        String id;
        /** Kept as JSON, so a number is answered as it was written (5, not 5.0). */
        JsonObject settings = new JsonObject();
    }

    static final class User {
        long id;
        String name;
    }

    static final class Report {
        long id;
        String communityCode;
        String offenderUsername;
        String category;
        String description;
        String gameName;
        String reporter;
        long reporterId;
        String sourcePlatform;
        String sourceId;
        List<String> evidence = new ArrayList<>();
        String idempotencyKey;
        /** pending, accepted or declined; the web dashboard (or a person editing the file) reviews. */
        String status = "pending";
        String priority = "normal";
        long reviewerId;
        String reviewerName;
        String reviewerNotes;
        String claimedBy;
        String claimToken;
        String createdAt;
        String updatedAt;
    }

    static final class Sanction {
        long id;
        String communityCode;
        String username;
        String action;
        String reason;
        String moderatorName;
        boolean isPermanent;
        Integer durationSeconds;
        String externalSource;
        String externalId;
        String createdAt;
    }

    static final class DeviceCode {
        String code;
        String createdAt;
        String expiresAt;
        /** Set when the code is claimed on the activation page. */
        String communityCode;
        String apiKey;
        String serverId;
    }

    static final class SetupToken {
        String token;
        String communityCode;
        boolean used;
    }

    static final class Category {
        String key;
        String label;
        String description;
        int severity;

        Category(String key, String label, String description, int severity) {
            this.key = key;
            this.label = label;
            this.description = description;
            this.severity = severity;
        }
    }
}
