package com.priveza.kits.util;

import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Turns the plug-in's text into components: MiniMessage tags, & codes typed by users, and
 * section-sign strings serialized from components.
 */
public final class Text {
    private Text() {}

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    private static final LegacyComponentSerializer SECTION = LegacyComponentSerializer.legacySection();

    private static final Pattern AMP_CODE = Pattern.compile("&([0-9a-fk-or])", Pattern.CASE_INSENSITIVE);
    private static final String CODES = "0123456789abcdefklmnor";
    /**
     * MiniMessage tag per legacy code, in the order of CODES.
     */
    private static final String[] TAGS = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
            "obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"
    };

    private static volatile boolean miniMessageEnabled = true;

    /**
     * Reads textFormatting.miniMessageEnabled (default true). When off, text is read as & codes
     * only and MiniMessage tags stay plain text.
     */
    public static void configureFromConfig(FileConfiguration config) {
        miniMessageEnabled = config == null || config.getBoolean("textFormatting.miniMessageEnabled", true);
    }

    /**
     * Null and "" give an empty component. A string holding section signs was serialized from a
     * component and is read back as legacy text. Otherwise & codes become MiniMessage tags, so a
     * user's "&6Name" inside a message such as "<gray>Kit %name%" keeps both.
     */
    public static Component mm(String raw) {
        if (raw == null || raw.isEmpty()) return Component.empty();
        if (raw.indexOf('§') >= 0) return SECTION.deserialize(raw);
        if (!miniMessageEnabled) return AMPERSAND.deserialize(raw);
        String tagged = AMP_CODE.matcher(raw).replaceAll(m ->
                "<" + TAGS[CODES.indexOf(m.group(1).toLowerCase(Locale.ROOT))] + ">");
        return MINI.deserialize(tagged);
    }
}
