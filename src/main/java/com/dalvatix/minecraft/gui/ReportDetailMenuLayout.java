/*
 * Turns one report, the reporter's trust score, the server-local notes and the archive state into
 * a fixed set of slot-bound menu items. compute adds one item per panel or button, each built by a
 * private helper that adds colored lore. Only clickable items carry an "action" entry, and a click
 * handler matches it against the ACTION_ constants. A null trust score, note list or archive
 * record switches that item to a placeholder or default state. The report itself is read directly
 * and must not be null. wordWrap is public so the builder can share the description wrapping.
 */
package com.dalvatix.minecraft.gui;

import com.dalvatix.minecraft.model.LocalArchive;
import com.dalvatix.minecraft.model.LocalNote;
import com.dalvatix.minecraft.model.ReportDetail;
import com.dalvatix.minecraft.model.TrustScore;
import com.dalvatix.minecraft.util.StringUtil;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;

/**
 * Pure layout for the single-report detail menu.
 *
 * <p>The upper rows carry the content panels; the fifth row carries the
 * moderation action buttons; the bottom row holds Back at {@link #BACK_SLOT}
 * and Close at the far-right slot {@link #CLOSE_SLOT}.
 */
public final class ReportDetailMenuLayout {

    public static final int INVENTORY_SIZE = 54;

    // Slot constants
    public static final int OFFLINE_BANNER_SLOT = 0;
    /**
     * Slots count row by row across nine columns. Slots 2 and 8 sit in the top row, 11 to 17 in
     * the second, 38 to 44 in the fifth, and 49 and 53 in the bottom row.
     */
    public static final int TRUST_SCORE_SLOT = 2;
    public static final int WEB_LINK_SLOT = 8;
    public static final int INFO_SLOT = 11;
    public static final int DESCRIPTION_SLOT = 13;
    public static final int EVIDENCE_SLOT = 15;
    public static final int NOTES_SLOT = 17;
    public static final int KICK_SLOT = 38;
    public static final int BAN_SLOT = 40;
    public static final int NOTE_SLOT = 42;
    public static final int ARCHIVE_SLOT = 44;
    public static final int BACK_SLOT = 49;
    public static final int CLOSE_SLOT = 53;

    /**
     * Character limits for lore text. The wrap width counts only the joined words of a line, not
     * the "&f" prefix added to it.
     */
    public static final int EVIDENCE_URL_TRUNCATE_CHARS = 50;
    public static final int NOTE_PREVIEW_CHARS = 60;
    public static final int NOTES_LORE_MAX = 5;
    public static final int WORD_WRAP_WIDTH = 40;

    public static final String ACTION_BACK = "back";
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_WEBLINK = "mod:weblink";
    public static final String ACTION_EVIDENCE = "mod:evidence";
    public static final String ACTION_KICK = "mod:kick";
    public static final String ACTION_BAN = "mod:ban";
    public static final String ACTION_ADD_NOTE = "mod:addnote";
    public static final String ACTION_ARCHIVE = "mod:archive";

    /**
     * The fixed UTC zone and root locale make note and archive timestamps render the same on every
     * server, whatever its default timezone or locale.
     */
    private static final DateTimeFormatter NOTE_DATE_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT).withZone(ZoneOffset.UTC);

    private ReportDetailMenuLayout() {}

    public static List<MenuItem> compute(ReportDetail report, TrustScore trustScore,
                                          List<LocalNote> notes, LocalArchive archiveInfo) {
        return compute(report, trustScore, notes, archiveInfo, false);
    }

    public static List<MenuItem> compute(ReportDetail report, TrustScore trustScore,
                                          List<LocalNote> notes, LocalArchive archiveInfo,
                                          boolean offline) {
        List<MenuItem> items = new ArrayList<>();

        // The banner takes slot 0 only in offline mode, and no other item uses that slot.
        if (offline) {
            items.add(offlineBannerItem());
        }

        items.add(trustScoreItem(trustScore));
        items.add(webLinkItem());
        items.add(infoItem(report));
        items.add(descriptionItem(report));
        items.add(evidenceItem(report));
        items.add(notesPanelItem(notes));

        items.add(MenuItem.plain(KICK_SLOT, Material.LEATHER_BOOTS, "&eKick", Map.of("action", ACTION_KICK)));
        items.add(MenuItem.plain(BAN_SLOT, Material.RED_WOOL, "&cBan", Map.of("action", ACTION_BAN)));
        items.add(MenuItem.plain(NOTE_SLOT, Material.WRITABLE_BOOK, "&bAdd Note", Map.of("action", ACTION_ADD_NOTE)));
        items.add(archiveToggleItem(archiveInfo));

        items.add(MenuItem.plain(BACK_SLOT, Material.ARROW, "&eBack to List", Map.of("action", ACTION_BACK)));
        items.add(MenuItem.plain(CLOSE_SLOT, Material.BARRIER, "&cClose", Map.of("action", ACTION_CLOSE)));

        return items;
    }

    private static MenuItem offlineBannerItem() {
        return new MenuItem(OFFLINE_BANNER_SLOT, Material.REDSTONE_TORCH, "&c&lOffline Mode",
                List.of(
                        "&7Showing cached local data.",
                        "&7Backend unreachable — moderation",
                        "&7verdicts and trust score may be missing."),
                true, Map.of());
    }

    private static MenuItem trustScoreItem(TrustScore trustScore) {
        // With no trust data, the item shows a loading heading instead of a score.
        if (trustScore == null) {
            return new MenuItem(TRUST_SCORE_SLOT, Material.PLAYER_HEAD, "&eTrust Score: Loading...",
                    List.of("&7Trust data unavailable"), false, Map.of());
        }
        // A score of 0.7 or more is green, 0.4 up to 0.7 is yellow, and anything lower is red. For
        // example, 0.55 becomes "&e55%" once scaled by 100 and formatted with no decimals.
        String scoreColor = trustScore.score() >= 0.7f ? "&a" : (trustScore.score() >= 0.4f ? "&e" : "&c");
        List<String> lore = new ArrayList<>();
        lore.add(scoreColor + String.format(Locale.ROOT, "%.0f%%", trustScore.score() * 100));
        lore.add("&7Total reports: &f" + trustScore.totalReports());
        if (trustScore.flagged()) lore.add("&cFLAGGED");
        return new MenuItem(TRUST_SCORE_SLOT, Material.PLAYER_HEAD, "&fReporter Trust Score", lore, false, Map.of());
    }

    private static MenuItem webLinkItem() {
        return new MenuItem(WEB_LINK_SLOT, Material.COMPASS, "&bView on Web",
                List.of("&8Click for link in chat"), false, Map.of("action", ACTION_WEBLINK));
    }

    private static MenuItem infoItem(ReportDetail report) {
        List<String> lore = new ArrayList<>();
        String targetLine = "&7Target: &f" + report.offenderUsername();
        if (report.highRisk()) targetLine += " &c[HIGH RISK]";
        lore.add(targetLine);
        lore.add("&7Category: &f" + report.category());
        lore.add("&7Status: &f" + report.status());
        lore.add("&7Game: &f" + report.gameName());
        lore.add("&7Community: &f" + report.communityCode());
        lore.add("&7Created: &f" + report.createdAt());
        lore.add("&7Updated: &f" + report.updatedAt());
        return new MenuItem(INFO_SLOT, Material.PAPER, "&6Report Info", lore, false, Map.of());
    }

    private static MenuItem descriptionItem(ReportDetail report) {
        return new MenuItem(DESCRIPTION_SLOT, Material.BOOK, "&bDescription",
                wordWrap(report.description(), WORD_WRAP_WIDTH), false, Map.of());
    }

    private static MenuItem evidenceItem(ReportDetail report) {
        List<String> lore = new ArrayList<>();
        // A null evidence list and an empty one both count as no evidence.
        boolean hasEvidence = report.evidence() != null && !report.evidence().isEmpty();
        if (hasEvidence) {
            lore.add("&7" + report.evidence().size() + " URL(s):");
            for (String url : report.evidence()) {
                lore.add("&8- " + StringUtil.truncate(url, EVIDENCE_URL_TRUNCATE_CHARS));
            }
            lore.add("");
            lore.add("&8Click to open links in browser");
        } else if ("pending_evidence".equalsIgnoreCase(report.status())) {
            lore.add("&eAwaiting evidence upload");
            lore.add("&7Claim link sent to the reporter.");
            lore.add("&7It appears here once uploaded.");
        } else {
            lore.add("&7No evidence attached");
        }
        // The evidence item carries a click action only when there are URLs to open.
        Map<String, String> actions = hasEvidence ? Map.of("action", ACTION_EVIDENCE) : Map.of();
        return new MenuItem(EVIDENCE_SLOT, Material.WRITABLE_BOOK, "&bEvidence", lore, false, actions);
    }

    private static MenuItem notesPanelItem(List<LocalNote> notes) {
        // A null note list is shown as zero notes.
        int count = notes == null ? 0 : notes.size();
        List<String> lore = new ArrayList<>();
        lore.add("&7Server-local notes: &f" + count);
        if (count == 0) {
            lore.add("&8No notes yet. Click &fAdd Note &8to add one.");
        } else {
            lore.add("");
            // At most five notes are shown, in list order. With 8 notes, five lines appear,
            // followed by "... and 3 more".
            int shown = Math.min(count, NOTES_LORE_MAX);
            for (int i = 0; i < shown; i++) {
                LocalNote n = notes.get(i);
                // createdAt is read as epoch milliseconds.
                String when = NOTE_DATE_FMT.format(Instant.ofEpochMilli(n.createdAt()));
                String author = n.authorName() == null || n.authorName().isEmpty()
                        ? "unknown" : n.authorName();
                String preview = StringUtil.truncate(n.note(), NOTE_PREVIEW_CHARS);
                lore.add("&7[" + when + "] &f" + author + "&7: &f" + preview);
            }
            if (count > NOTES_LORE_MAX) {
                lore.add("&8... and " + (count - NOTES_LORE_MAX) + " more");
            }
        }
        return new MenuItem(NOTES_SLOT, Material.BOOK, "&6Local Notes", lore, false, Map.of());
    }

    private static MenuItem archiveToggleItem(LocalArchive archiveInfo) {
        // A null archive record means the report is not archived, so the item offers Archive. Both
        // states send the same action, so the handler must toggle based on the current state.
        if (archiveInfo == null) {
            List<String> lore = List.of(
                    "&7Hides this report from the default",
                    "&f/rt reports &7inbox. Local only —",
                    "&7does not touch the WordPress backend.");
            return new MenuItem(ARCHIVE_SLOT, Material.GRAY_WOOL, "&7Archive", lore, false, Map.of("action", ACTION_ARCHIVE));
        }
        String when = NOTE_DATE_FMT.format(Instant.ofEpochMilli(archiveInfo.archivedAt()));
        String author = archiveInfo.archivedByName() == null || archiveInfo.archivedByName().isEmpty()
                ? "unknown" : archiveInfo.archivedByName();
        List<String> lore = List.of(
                "&7Archived by &f" + author,
                "&7on &f" + when,
                "",
                "&8Click to return this report to the inbox.");
        // The enchant glint marks the archived state.
        return new MenuItem(ARCHIVE_SLOT, Material.LIME_WOOL, "&aUnarchive", lore, true, Map.of("action", ACTION_ARCHIVE));
    }

    /**
     * Greedy wrap: the text is split on runs of whitespace, and words are added to the current
     * line until the next word plus a space would exceed maxWidth. Each emitted line gets "&f".
     * With width 10, "alpha beta gamma" gives "alpha beta" (5+4+1 = 10 is not over the limit) and
     * then "gamma". A word longer than maxWidth is never split and takes a line of its own.
     */
    public static List<String> wordWrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Null or empty text yields a single placeholder line, so the description lore is not
        // blank.
        if (text == null || text.isEmpty()) {
            lines.add("&7(empty)");
            return lines;
        }
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            // Text with leading whitespace splits into an empty first token, and skipping it
            // avoids a leading space. Text made only of whitespace yields no lines at all.
            if (word.isEmpty()) continue;
            // The non-empty check stops an oversized first word from emitting an empty line before
            // it.
            if (line.length() + word.length() + 1 > maxWidth && line.length() > 0) {
                lines.add("&f" + line);
                line = new StringBuilder();
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        // Flushes the last partial line, which the loop never emits.
        if (line.length() > 0) lines.add("&f" + line);
        return lines;
    }
}
