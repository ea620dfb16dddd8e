/*
 * Serves player-facing text from messages.yml in the plugin data folder. ensureDefault copies or
 * merges the bundled file, and reload reads it and prebuilds the prefix Component. The accessors
 * look up a key, substitute %key% placeholders and convert the text with Text.mm. Every accessor
 * that reads yaml first calls reload if nothing is loaded, so an explicit reload is only needed to
 * pick up edits. The format, withPrefix and formatList methods put the cached prefix before the
 * text; the NoPrefix variants leave it off, and send and sendList deliver the result through
 * BukkitCompat.
 */
package com.priveza.kits.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Loads messages from messages.yml and formats them with MiniMessage + placeholders.
 */
public final class Messages {
    private final Plugin plugin;
    private final File file;
    /**
     * Null until the first reload; the prefix fields below are derived from it and change only
     * when reload runs.
     */
    private YamlConfiguration yaml;
    private String prefixRaw;
    private String prefixHoverRaw;
    private String prefixClickUrl;
    private Component prefix;

    public Messages(Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "messages.yml");
    }

    public void ensureDefault() {
        if (!file.exists()) {
            // On first run the bundled file is copied without overwriting and no merge takes
            // place.
            plugin.saveResource("messages.yml", false);
            return;
        }

        // Merge defaults from the embedded resource so missing keys are added to the existing file.
        try {
            try (InputStream in = plugin.getResource("messages.yml")) {
                if (in == null) return;
                YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(in, StandardCharsets.UTF_8)
                );

                YamlConfiguration existing = YamlConfiguration.loadConfiguration(file);
                // Only keys missing from the file are added; values the file already has are kept
                // even when they differ from the bundled ones, and the file is rewritten only if
                // something was added.
                boolean changed = mergeSection(defaults, existing);
                if (changed) {
                    existing.save(file);
                }
            }
        } catch (Exception e) {
            // Errors are printed and not rethrown to the caller.
            e.printStackTrace();
        }
    }

    private static boolean mergeSection(YamlConfiguration defaults, YamlConfiguration target) {
        boolean changed = false;
        // getKeys(true) lists paths at every depth, so a single missing leaf inside an existing
        // section is added without replacing its siblings.
        for (String key : defaults.getKeys(true)) {
            if (target.contains(key)) continue;
            target.set(key, defaults.get(key));
            changed = true;
        }
        return changed;
    }

    public void reload() {
        this.yaml = YamlConfiguration.loadConfiguration(file);
        // Missing keys default to "", which disables the prefix, hover and click.
        this.prefixRaw = yaml.getString("prefix", "");
        this.prefixHoverRaw = yaml.getString("prefixHover", "");
        this.prefixClickUrl = yaml.getString("prefixClickUrl", "");
        // The prefix is built once here; later reads reuse this cached Component.
        this.prefix = buildPrefixComponent();
    }

    public void save() {
        // When nothing has been loaded yet there is nothing to write, and the file is left
        // untouched.
        if (yaml == null) return;
        try {
            yaml.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String raw(String path) {
        return raw(path, Map.of());
    }

    public String raw(String path, Map<String, String> placeholders) {
        if (yaml == null) reload();
        String raw = yaml.getString(path);
        // A missing key yields "" rather than null.
        if (raw == null) return "";
        return applyPlaceholders(raw, placeholders);
    }

    public List<String> rawList(String path, Map<String, String> placeholders) {
        if (yaml == null) reload();
        List<String> lines = yaml.getStringList(path);
        // A missing or empty list yields an unmodifiable empty list.
        if (lines == null || lines.isEmpty()) return List.of();
        return lines.stream().map(s -> applyPlaceholders(s, placeholders)).toList();
    }

    public boolean has(String path) {
        if (yaml == null) reload();
        return yaml != null && yaml.contains(path);
    }

    public int rawInt(String path, int def) {
        if (yaml == null) reload();
        // def is returned when the path is missing.
        return yaml.getInt(path, def);
    }

    public Component format(String path) {
        return format(path, Map.of());
    }

    public Component format(String path, Map<String, String> placeholders) {
        if (yaml == null) reload();
        String raw = yaml.getString(path);
        // A missing key yields an empty Component without the prefix.
        if (raw == null) return Component.empty();
        // Substitution runs before Text.mm, so substituted values are parsed together with the
        // surrounding markup.
        raw = applyPlaceholders(raw, placeholders);
        Component msg = Text.mm(raw);

        // Config-driven prefix (blank disables)
        if (prefixRaw == null || prefixRaw.isBlank() || prefix == null) {
            return msg;
        }
        // The prefix and the message are siblings, so the message inherits none of the prefix
        // style, hover or click.
        return Component.textOfChildren(prefix, msg);
    }

    public Component formatNoPrefix(String path) {
        return formatNoPrefix(path, Map.of());
    }

    public Component formatNoPrefix(String path, Map<String, String> placeholders) {
        if (yaml == null) reload();
        String raw = yaml.getString(path);
        if (raw == null) return Component.empty();
        raw = applyPlaceholders(raw, placeholders);
        return Text.mm(raw);
    }

    public Component formatInline(String raw, Map<String, String> placeholders) {
        // Works on caller-supplied text, not a yaml key, and adds no prefix.
        return Text.mm(renderInline(raw, placeholders));
    }

    public Component withPrefix(Component component) {
        Component msg = component == null ? Component.empty() : component;
        // Before the first reload prefixRaw is null, so the component is returned unprefixed.
        if (prefixRaw == null || prefixRaw.isBlank() || prefix == null) return msg;
        return Component.textOfChildren(prefix, msg);
    }

    public List<Component> formatList(String path) {
        return formatList(path, Map.of());
    }

    public List<Component> formatList(String path, Map<String, String> placeholders) {
        if (yaml == null) reload();
        List<String> lines = yaml.getStringList(path);
        if (lines == null || lines.isEmpty()) return List.of();
        // Unlike format, each line gets the prefix, and a blank prefix becomes an empty sibling
        // instead of being omitted.
        Component p = (prefixRaw == null || prefixRaw.isBlank() || prefix == null) ? Component.empty() : prefix;

        return lines.stream()
                .map(line -> applyPlaceholders(line, placeholders))
                .map(Text::mm)
                .map(line -> (Component) Component.textOfChildren(p, line))
                .toList();
    }

    public List<Component> formatListNoPrefix(String path) {
        return formatListNoPrefix(path, Map.of());
    }

    public List<Component> formatListNoPrefix(String path, Map<String, String> placeholders) {
        if (yaml == null) reload();
        List<String> lines = yaml.getStringList(path);
        if (lines == null || lines.isEmpty()) return List.of();

        return lines.stream()
                .map(line -> applyPlaceholders(line, placeholders))
                .map(Text::mm)
                .toList();
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        if (sender == null) return;
        BukkitCompat.sendMessage(sender, format(path, placeholders));
    }

    public void sendList(CommandSender sender, String path) {
        sendList(sender, path, Map.of());
    }

    public void sendList(CommandSender sender, String path, Map<String, String> placeholders) {
        if (sender == null) return;
        for (Component c : formatList(path, placeholders)) {
            BukkitCompat.sendMessage(sender, c);
        }
    }

    /**
     * Reads alternating key and value arguments: ph("amount", 3, "kit", "starter") gives
     * {amount=3, kit=starter}. A trailing unpaired argument is ignored, a later duplicate key
     * overwrites an earlier one, and null values become the text "null".
     */
    public static Map<String, String> ph(Object... kv) {
        Map<String, String> map = new HashMap<>();
        if (kv == null) return map;
        for (int i = 0; i + 1 < kv.length; i += 2) {
            map.put(String.valueOf(kv[i]), String.valueOf(kv[i + 1]));
        }
        return map;
    }

    public String renderInline(String raw, Map<String, String> placeholders) {
        return applyPlaceholders(raw, placeholders);
    }

    private String applyPlaceholders(String raw, Map<String, String> placeholders) {
        if (raw == null) return null;
        String out = raw;
        if (placeholders != null) {
            for (var e : placeholders.entrySet()) {
                // Key "amount" replaces every "%amount%". Replacements run in the map's iteration
                // order, so with a HashMap, whether a value that contains another %key% is itself
                // substituted is not fixed.
                String key = "%" + e.getKey() + "%";
                out = out.replace(key, e.getValue() == null ? "" : e.getValue());
            }
        }
        return out;
    }

    private Component buildPrefixComponent() {
        // A blank prefix yields an empty Component, so the hover and click settings have no effect
        // without prefix text.
        if (prefixRaw == null || prefixRaw.isBlank()) return Component.empty();
        Component out = Text.mm(prefixRaw);
        if (prefixHoverRaw != null && !prefixHoverRaw.isBlank()) {
            out = out.hoverEvent(HoverEvent.showText(Text.mm(prefixHoverRaw)));
        }
        if (prefixClickUrl != null && !prefixClickUrl.isBlank()) {
            // The URL is trimmed. The hover and click are attached to the prefix Component only.
            out = out.clickEvent(ClickEvent.openUrl(prefixClickUrl.trim()));
        }
        return out;
    }
}
