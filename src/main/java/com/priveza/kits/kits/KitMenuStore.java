/*
 * Keeps per-kit menu settings in one YAML file, held in memory and rewritten after every change.
 * Construction calls reload, which first moves or merges a legacy file from the folder above a
 * data directory and then loads the result. Getters read from the in-memory configuration under
 * kits.<lowercased id>. and fall back to a default or null when a value is missing or blank. Each
 * setter writes or removes one key, prunes a kit section left with no values, then saves the whole
 * file. A null or blank kit id makes every method that takes one return its default or do nothing.
 */
package com.priveza.kits.kits;

import com.priveza.kits.crates.RevealEffect;
import com.priveza.kits.crates.RevealStyle;
import com.priveza.kits.crates.RevealTheme;
import com.priveza.kits.util.ItemConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Stores per-kit menu customization (icon, name, lore, receive message, crate reveal effect).
 *
 * <pre>
 * kits:
 *   starter:
 *     item: &lt; ItemConfig map &gt;
 *     name: "&lt;green&gt;Starter Kit"
 *     lore:
 *       - "&lt;gray&gt;Click to claim"
 * </pre>
 */
public final class KitMenuStore {

    /**
     * Target file; whether legacy migration applies is decided by the name of its parent folder.
     */
    private final File file;
    /**
     * In-memory copy of the file; replaced on each reload and edited in place by every setter and
     * by clear before save writes it back.
     */
    private YamlConfiguration yaml;

    public KitMenuStore(File file) {
        this.file = file;
        reload();
    }

    public void reload() {
        // Parent folders are created first so the legacy move and later saves have a directory to
        // write into.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Migration runs before loading so moved or merged legacy entries are part of what gets
        // loaded.
        migrateLegacyIfNeeded();
        // loadConfiguration gives an empty configuration when the file is missing or unreadable,
        // so the getters then return their defaults.
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Moves or merges a legacy kit-menu.yml from the parent of the data folder into this file.
     */
    private void migrateLegacyIfNeeded() {
        // Any I/O failure below is swallowed; the legacy file then stays where it is and is tried
        // again on the next reload.
        try {
            File parent = file.getParentFile();
            if (parent == null) return;
            // parent is .../data ; root is .../
            if (!parent.getName().equalsIgnoreCase("data")) return;
            // The legacy file is looked for one level above the data folder, e.g. with this file
            // at root/data/menus.yml the legacy file is root/kit-menu.yml.
            File root = parent.getParentFile();
            if (root == null) return;
            // The legacy file is removed once moved or merged, so keys later cleared from this file
            // are not merged back on the next reload.
            File legacy = new File(root, "kit-menu.yml");
            if (!legacy.exists()) return;

            // If the new file doesn't exist yet, move legacy straight over.
            if (!file.exists()) {
                // REPLACE_EXISTING only matters if the target file appears between the exists
                // check and the move.
                Files.move(legacy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return;
            }

            // If both exist, make sure we don't lose anything that exists only in legacy.
            YamlConfiguration newer = YamlConfiguration.loadConfiguration(file);
            YamlConfiguration old = YamlConfiguration.loadConfiguration(legacy);

            boolean changed = false;
            // getKeys(true) lists every nested path, sections included, so a kit missing entirely
            // here is copied whole at its section key and its deeper keys then count as present;
            // for a kit in both files only missing leaves are copied, e.g. a legacy
            // kits.starter.name joins an existing kits.starter.item, and values already here win.
            for (String key : old.getKeys(true)) {
                if (!newer.contains(key)) {
                    newer.set(key, old.get(key));
                    changed = true;
                }
            }
            if (changed) newer.save(file);
            // The legacy file is deleted even when nothing was merged, since every key it held is
            // already present here.
            Files.delete(legacy.toPath());
        } catch (Exception ignored) {
            // best-effort
        }
    }

    /**
     * Path prefix for one kit, lowercased with the root locale so "Starter" and "starter" share
     * entries, e.g. "kits.starter.".
     */
    private String base(String kitId) {
        return "kits." + kitId.toLowerCase(java.util.Locale.ROOT) + ".";
    }

    // ---------------------------------------------------------------------
    // getters
    // ---------------------------------------------------------------------

    public ItemStack getIcon(String kitId) {
        // A chest is the fallback for a blank id, a missing or non-map entry, a deserialization
        // error, or an item that comes back null or air.
        if (kitId == null || kitId.isBlank()) return new ItemStack(Material.CHEST);

        String path = base(kitId) + "item";
        Object o = yaml.get(path);
        // A loaded file gives the icon as a section, which deserialize needs as a map.
        if (o instanceof ConfigurationSection sec) o = sec.getValues(false);
        if (o instanceof Map<?, ?> map) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> typed = (Map<String, Object>) map;
                ItemStack it = ItemConfig.deserialize(typed);
                if (it != null && it.getType() != Material.AIR) return it;
            } catch (Throwable ignored) {}
        }

        // default
        return new ItemStack(Material.CHEST);
    }

    public String getName(String kitId) {
        if (kitId == null || kitId.isBlank()) return null;
        String s = yaml.getString(base(kitId) + "name");
        // Blank stored names count as unset, so callers get null rather than an empty display
        // name.
        return (s == null || s.isBlank()) ? null : s;
    }

    public List<String> getLore(String kitId) {
        if (kitId == null || kitId.isBlank()) return List.of();
        List<String> list = yaml.getStringList(base(kitId) + "lore");
        if (list == null || list.isEmpty()) return List.of();
        // return a defensive copy
        List<String> out = new java.util.ArrayList<>();
        // Null entries are dropped and the result is a new mutable list, so callers can edit it
        // without touching the stored configuration.
        for (String s : list) {
            if (s == null) continue;
            out.add(s);
        }
        return out;
    }

    public boolean receiveMessageEnabled(String kitId, boolean def) {
        if (kitId == null || kitId.isBlank()) return def;
        // def is returned when the key is absent, which is the usual case because the setter
        // removes the key instead of storing true.
        return yaml.getBoolean(base(kitId) + "receiveMessageEnabled", def);
    }

    public boolean receiveMessageUsePrefix(String kitId, boolean def) {
        if (kitId == null || kitId.isBlank()) return def;
        return yaml.getBoolean(base(kitId) + "receiveMessageUsePrefix", def);
    }

    public String getReceiveMessage(String kitId) {
        if (kitId == null || kitId.isBlank()) return null;
        String s = yaml.getString(base(kitId) + "receiveMessage");
        return (s == null || s.isBlank()) ? null : s;
    }

    // ---------------------------------------------------------------------
    // setters
    // ---------------------------------------------------------------------

    public void setReceiveMessageEnabled(String kitId, boolean enabled) {
        if (kitId == null || kitId.isBlank()) return;

        String path = base(kitId) + "receiveMessageEnabled";
        // Only false is stored; true removes the key so the file holds nothing for that state, and
        // the getter then returns the caller's default.
        yaml.set(path, enabled ? null : Boolean.FALSE);
        cleanupEmpty(kitId);
        save();
    }

    public void setReceiveMessageUsePrefix(String kitId, boolean usePrefix) {
        if (kitId == null || kitId.isBlank()) return;

        String path = base(kitId) + "receiveMessageUsePrefix";
        // Same scheme as setReceiveMessageEnabled: only false is written, true clears the key.
        yaml.set(path, usePrefix ? null : Boolean.FALSE);
        cleanupEmpty(kitId);
        save();
    }

    public void setReceiveMessage(String kitId, String rawMessage) {
        if (kitId == null || kitId.isBlank()) return;

        String path = base(kitId) + "receiveMessage";
        // Blank text removes the key, matching getReceiveMessage, which treats blank as unset.
        if (rawMessage == null || rawMessage.isBlank()) {
            yaml.set(path, null);
        } else {
            yaml.set(path, rawMessage);
        }
        cleanupEmpty(kitId);
        save();
    }

    public void clearReceiveMessage(String kitId) {
        setReceiveMessage(kitId, null);
    }

    public com.priveza.kits.crates.RevealEffect getCrateRevealEffect(String kitId) {
        if (kitId == null || kitId.isBlank()) return null;
        String styleRaw = yaml.getString(base(kitId) + "crateRevealStyle");
        String themeRaw = yaml.getString(base(kitId) + "crateRevealTheme");
        // Null means no per-kit effect; if only one of the two keys is set, the other is parsed
        // from null with ORBIT or DEFAULT passed as its fallback.
        if ((styleRaw == null || styleRaw.isBlank()) && (themeRaw == null || themeRaw.isBlank())) {
            return null;
        }
        com.priveza.kits.crates.RevealStyle style = com.priveza.kits.crates.RevealStyle.parse(styleRaw, com.priveza.kits.crates.RevealStyle.ORBIT);
        com.priveza.kits.crates.RevealTheme theme = com.priveza.kits.crates.RevealTheme.parse(themeRaw, com.priveza.kits.crates.RevealTheme.DEFAULT);
        return new com.priveza.kits.crates.RevealEffect(style, theme);
    }

    public void setCrateRevealEffect(String kitId, com.priveza.kits.crates.RevealEffect effect) {
        if (kitId == null || kitId.isBlank()) return;
        String stylePath = base(kitId) + "crateRevealStyle";
        String themePath = base(kitId) + "crateRevealTheme";
        if (effect == null) {
            yaml.set(stylePath, null);
            yaml.set(themePath, null);
        } else {
            // Enum names are stored so getCrateRevealEffect can parse them back; a null effect
            // removes both keys.
            yaml.set(stylePath, effect.style().name());
            yaml.set(themePath, effect.theme().name());
        }
        cleanupEmpty(kitId);
        save();
    }

    public void clearCrateRevealEffect(String kitId) {
        setCrateRevealEffect(kitId, null);
    }

    public void setIcon(String kitId, ItemStack item) {
        if (kitId == null || kitId.isBlank()) return;

        String path = base(kitId) + "item";
        // Air and null both clear the icon, so getIcon then falls back to a chest.
        if (item == null || item.getType() == Material.AIR) {
            yaml.set(path, null);
        } else {
            yaml.set(path, ItemConfig.serialize(item));
        }
        cleanupEmpty(kitId);
        save();
    }

    public void setName(String kitId, String miniMessage) {
        if (kitId == null || kitId.isBlank()) return;

        String path = base(kitId) + "name";
        if (miniMessage == null || miniMessage.isBlank()) {
            yaml.set(path, null);
        } else {
            yaml.set(path, miniMessage);
        }
        cleanupEmpty(kitId);
        save();
    }

    public void setLore(String kitId, List<String> loreLines) {
        if (kitId == null || kitId.isBlank()) return;

        String path = base(kitId) + "lore";
        // An empty list removes the key rather than storing an empty list.
        if (loreLines == null || loreLines.isEmpty()) {
            yaml.set(path, null);
        } else {
            // keep raw lines as-is, skipping null entries
            List<String> out = new java.util.ArrayList<>();
            for (String s : loreLines) {
                if (s == null) continue;
                out.add(s);
            }
            yaml.set(path, out);
        }
        cleanupEmpty(kitId);
        save();
    }

    public void clearName(String kitId) {
        setName(kitId, null);
    }

    public void clearLore(String kitId) {
        setLore(kitId, null);
    }

    public void clearIcon(String kitId) {
        setIcon(kitId, null);
    }

    /**
     * Clears everything stored for this kit.
     */
    public void clear(String kitId) {
        if (kitId == null || kitId.isBlank()) return;
        // The whole kit section goes at once, so no cleanupEmpty pass is needed.
        yaml.set("kits." + kitId.toLowerCase(java.util.Locale.ROOT), null);
        save();
    }

    // ---------------------------------------------------------------------
    // internals
    // ---------------------------------------------------------------------

    private void cleanupEmpty(String kitId) {
        // Called after each setter's write so that clearing a kit's last value drops its section
        // instead of leaving an empty map in the file.
        String base = "kits." + kitId.toLowerCase(java.util.Locale.ROOT);
        org.bukkit.configuration.ConfigurationSection sec = yaml.getConfigurationSection(base);
        if (sec == null) return;

        // If all keys are missing or empty lists, delete the whole kit section
        boolean hasAny = false;
        for (String k : sec.getKeys(false)) {
            Object v = sec.get(k);
            // Null and empty-list values count as absent; any other value, even false or an item
            // map, keeps the section, e.g. a kit holding only receiveMessageEnabled: false
            // survives.
            if (v == null) continue;
            if (v instanceof List<?> l) {
                if (!l.isEmpty()) { hasAny = true; break; }
            } else {
                hasAny = true;
                break;
            }
        }
        if (!hasAny) {
            yaml.set(base, null);
        }
    }

    private void save() {
        try {
            // Write errors are swallowed, so the in-memory change stays in effect until the next
            // reload even if the file was not updated.
            yaml.save(file);
        } catch (IOException ignored) {}
    }
}
