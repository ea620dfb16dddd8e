/*
 * Reads, writes and applies per-permission cooldown overrides for kits, held as a map from
 * permission to seconds. load accepts several config shapes (a section, a plain map, or a list of
 * row maps and "permission duration" strings) through parseRow, parseLine and parseSeconds. save
 * writes the row-map list form that load's first branch reads back. resolveEffectiveSeconds then
 * picks a player's cooldown from a base value and those overrides. On every path permissions are
 * trimmed with blank ones dropped, and seconds are clamped to zero or more.
 */
package com.priveza.kits.cooldowns;

import com.priveza.kits.util.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class PermissionCooldowns {
    private PermissionCooldowns() {
    }

    /**
     * Copies into insertion order with trimmed keys and null or negative values turned into 0; if
     * two keys trim to the same text, the later value replaces the earlier one but keeps the first
     * position.
     */
    public static Map<String, Long> normalize(Map<String, Long> input) {
        LinkedHashMap<String, Long> out = new LinkedHashMap<>();
        if (input == null || input.isEmpty()) return out;
        for (var entry : input.entrySet()) {
            if (entry == null) continue;
            String permission = cleanPermission(entry.getKey());
            if (permission == null) continue;
            Long raw = entry.getValue();
            long seconds = Math.max(0L, raw == null ? 0L : raw);
            out.put(permission, seconds);
        }
        return out;
    }

    /**
     * Returns an empty map, never null, when the root, the path or the data is missing; entries
     * whose permission or seconds can't be read are skipped rather than failing the load.
     */
    public static Map<String, Long> load(ConfigurationSection root, String path) {
        LinkedHashMap<String, Long> out = new LinkedHashMap<>();
        if (root == null || path == null || path.isBlank()) return out;

        // A list of row maps alone takes this branch; a mixed list is read further down.
        if (root.isList(path) && root.getMapList(path).size() == root.getList(path).size()) {
            for (Map<?, ?> row : root.getMapList(path)) {
                parseRow(row, out);
            }
            return out;
        }

        // A nested YAML mapping normally arrives as a ConfigurationSection, while a Map here
        // covers a raw map set directly into the config.
        Object raw = root.get(path);
        if (raw instanceof ConfigurationSection sec) {
            for (String key : sec.getKeys(false)) {
                String permission = cleanPermission(key);
                Long seconds = parseSeconds(sec.get(key));
                if (permission != null && seconds != null) {
                    out.put(permission, seconds);
                }
            }
            return out;
        }
        if (raw instanceof Map<?, ?> map) {
            for (var entry : map.entrySet()) {
                String permission = cleanPermission(String.valueOf(entry.getKey()));
                Long seconds = parseSeconds(entry.getValue());
                if (permission != null && seconds != null) {
                    out.put(permission, seconds);
                }
            }
            return out;
        }
        // Mixed lists keep map rows and "perm duration" strings in order; any other element type
        // is ignored.
        if (raw instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof Map<?, ?> row) {
                    parseRow(row, out);
                } else if (entry instanceof String line) {
                    parseLine(line, out);
                }
            }
        }
        return out;
    }

    /**
     * Always writes the list-of-rows form with the keys "permission" and "cooldownSeconds",
     * replacing whatever shape was at the path; empty or null overrides write an empty list.
     */
    public static void save(ConfigurationSection root, String path, Map<String, Long> overrides) {
        if (root == null || path == null || path.isBlank()) return;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (var entry : normalize(overrides).entrySet()) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("permission", entry.getKey());
            row.put("cooldownSeconds", entry.getValue());
            rows.add(row);
        }
        root.set(path, rows);
    }

    /**
     * The smallest override among permissions the player holds wins, even if it is larger than the
     * base; the base applies only when none match. Example: base 3600, overrides vip=1800 and
     * mvp=600, player holds both gives 600; a player holding only a 7200 override gets 7200.
     */
    public static long resolveEffectiveSeconds(Player player, long baseSeconds, Map<String, Long> overrides) {
        long fallback = Math.max(0L, baseSeconds);
        if (player == null || overrides == null || overrides.isEmpty()) return fallback;

        Long matched = null;
        for (var entry : overrides.entrySet()) {
            if (entry == null) continue;
            String permission = cleanPermission(entry.getKey());
            if (permission == null || !player.hasPermission(permission)) continue;
            long seconds = Math.max(0L, entry.getValue() == null ? 0L : entry.getValue());
            if (matched == null || seconds < matched) {
                matched = seconds;
            }
        }

        return matched == null ? fallback : matched;
    }

    /**
     * Accepts "permission" or "perm" for the node and "cooldownSeconds", "seconds" or "cooldown"
     * for the time, trying each alias in that order.
     */
    private static void parseRow(Map<?, ?> row, Map<String, Long> out) {
        if (row == null || out == null) return;
        String permission = cleanPermission(stringValue(row.get("permission")));
        if (permission == null) permission = cleanPermission(stringValue(row.get("perm")));
        if (permission == null) return;

        Long seconds = parseSeconds(row.get("cooldownSeconds"));
        if (seconds == null) seconds = parseSeconds(row.get("seconds"));
        if (seconds == null) seconds = parseSeconds(row.get("cooldown"));
        if (seconds == null) return;
        out.put(permission, seconds);
    }

    private static void parseLine(String line, Map<String, Long> out) {
        if (line == null || out == null) return;
        String raw = line.trim();
        if (raw.isBlank()) return;
        // Splits at the last space so a permission may itself contain spaces, as in "kits.vip 30m"
        // giving "kits.vip" and "30m"; a line with no space is skipped.
        int split = raw.lastIndexOf(' ');
        if (split <= 0 || split >= raw.length() - 1) return;
        String permission = cleanPermission(raw.substring(0, split));
        Long seconds = parseSeconds(raw.substring(split + 1));
        if (permission != null && seconds != null) {
            out.put(permission, seconds);
        }
    }

    private static Long parseSeconds(Object raw) {
        if (raw == null) return null;
        // Numeric YAML values are used directly, with negatives clamped, so -5 becomes 0.
        if (raw instanceof Number number) {
            return Math.max(0L, number.longValue());
        }
        String text = stringValue(raw);
        if (text == null) return null;
        text = text.trim();
        if (text.isBlank()) return null;
        // A negative result from TimeUtil is treated as not a duration, and the text is then tried
        // as a plain whole number of seconds; text matching neither yields null so the caller
        // drops the entry.
        long parsed = TimeUtil.parseDurationSeconds(text);
        if (parsed >= 0) return parsed;
        try {
            return Math.max(0L, Long.parseLong(text));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String cleanPermission(String raw) {
        if (raw == null) return null;
        String text = raw.trim();
        if (text.isBlank()) return null;
        return text;
    }

    private static String stringValue(Object raw) {
        if (raw == null) return null;
        String text = String.valueOf(raw);
        // The literal text "null" counts as absent too, so a YAML string "null" is treated like a
        // missing value.
        if (text == null || text.equals("null")) return null;
        return text;
    }
}
