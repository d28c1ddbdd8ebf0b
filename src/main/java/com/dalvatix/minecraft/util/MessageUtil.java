package com.dalvatix.minecraft.util;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MessageUtil {

    private static final String COLOR_CODES = "0123456789abcdefklmnor";

    private MessageUtil() {}

    /**
     * Turns "&" colour codes into the server's section-sign codes, e.g. "&aHi" gives "§aHi". An
     * "&" not followed by a code is kept, and null gives "".
     */
    public static String colorize(String text) {
        if (text == null) return "";
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && COLOR_CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /**
     * The prefix, a space and the message, colourized together.
     */
    public static String prefixed(String prefix, String message) {
        return colorize(prefix + " " + message);
    }

    /**
     * Players get the message with the URL as a clickable link. Other senders, such as the
     * console, get the message and then the plain URL.
     */
    public static void sendClaimLink(CommandSender sender, String prefix, String message, String url) {
        if (sender instanceof Player player) {
            TextComponent text = new TextComponent(prefixed(prefix, message + " "));
            TextComponent link = new TextComponent(colorize("&b&n" + url));
            link.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
            player.spigot().sendMessage(text, link);
        } else {
            sender.sendMessage(prefixed(prefix, message));
            sender.sendMessage(url);
        }
    }
}
