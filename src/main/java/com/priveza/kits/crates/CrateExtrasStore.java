/*
 * Keeps per-crate settings in one YAML file, loaded by reload and written back in full by every
 * setter through set. All paths go through path, which lowercases the crate id, so settings for
 * "Gold" and "gold" are shared. Most getters take the default from the caller, so config-wide
 * values apply until a crate sets its own. reload must run before any getter or setter, because
 * the configuration is null until then.
 */
package com.priveza.kits.crates;

import com.priveza.kits.util.ItemConfig;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Per-crate access settings under crates.&lt;id&gt;.* (ids lowercased): key and block behaviour,
 * item overrides, hologram and preview. Every setter saves the file at once.
 */
public final class CrateExtrasStore {
    /**
     * The target of every save; only reload reads it.
     */
    private final File file;
    /**
     * Null until reload is called; every getter and setter dereferences it.
     */
    private YamlConfiguration yaml;

    public CrateExtrasStore(File file) {
        this.file = file;
        File parent = file.getParentFile();
        // Creates the parent directory so the first save can write the file.
        if (parent != null && !parent.exists()) parent.mkdirs();
    }

    /**
     * Replaces the whole in-memory configuration with the file's contents. Setters have already
     * saved, so their values are on disk and survive this.
     */
    public void reload() {
        this.yaml = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * For example, path("Gold", "keyItem") gives "crates.gold.keyItem".
     */
    private static String path(String crateId, String field) {
        return "crates." + crateId.toLowerCase(Locale.ROOT) + "." + field;
    }

    // ---------------------------------------------------------------------
    // Keys
    // ---------------------------------------------------------------------

    public boolean keyRequired(String crateId) {
        // Keys are off unless a crate turns them on.
        return yaml.getBoolean(path(crateId, "keyRequired"), false);
    }

    public void setKeyRequired(String crateId, boolean required) {
        set(crateId, "keyRequired", required);
    }

    /**
     * A required key is taken on open unless this is turned off.
     */
    public boolean consumeKey(String crateId) {
        return yaml.getBoolean(path(crateId, "consumeKey"), true);
    }

    public void setConsumeKey(String crateId, boolean consume) {
        set(crateId, "consumeKey", consume);
    }

    /**
     * The caller supplies the default, used when the crate has no value of its own.
     */
    public boolean adminBypassKeys(String crateId, boolean def) {
        return yaml.getBoolean(path(crateId, "adminBypassKeys"), def);
    }

    public void setAdminBypassKeys(String crateId, boolean bypass) {
        set(crateId, "adminBypassKeys", bypass);
    }

    public boolean keyAnywhere(String crateId, boolean def) {
        return yaml.getBoolean(path(crateId, "keyAnywhere"), def);
    }

    public void setKeyAnywhere(String crateId, boolean anywhere) {
        set(crateId, "keyAnywhere", anywhere);
    }

    // ---------------------------------------------------------------------
    // Item overrides (null when none is set)
    // ---------------------------------------------------------------------

    public ItemStack keyItem(String crateId) {
        // Reads the raw stored value and hands it to ItemConfig.parse.
        return ItemConfig.parse(yaml.get(path(crateId, "keyItem")));
    }

    /**
     * Stores the item in ItemConfig's serialized form, replacing any earlier override.
     */
    public void setKeyItem(String crateId, ItemStack item) {
        set(crateId, "keyItem", ItemConfig.serialize(item));
    }

    /**
     * Setting null removes the path from the YAML, so reads fall back to having no override.
     */
    public void clearKeyItem(String crateId) {
        set(crateId, "keyItem", null);
    }

    public ItemStack blockItem(String crateId) {
        return ItemConfig.parse(yaml.get(path(crateId, "blockItem")));
    }

    public void setBlockItem(String crateId, ItemStack item) {
        set(crateId, "blockItem", ItemConfig.serialize(item));
    }

    public void clearBlockItem(String crateId) {
        set(crateId, "blockItem", null);
    }

    // ---------------------------------------------------------------------
    // Crate blocks
    // ---------------------------------------------------------------------

    /**
     * Uses given by /crate giveblock when none are named; -1 is unlimited.
     */
    public int defaultBlockUses(String crateId, int def) {
        // CrateCommand's giveblock passes -1 or 1 here, chosen from crateBlocks.defaultPersistent.
        return yaml.getInt(path(crateId, "defaultBlockUses"), def);
    }

    public void setDefaultBlockUses(String crateId, int uses) {
        set(crateId, "defaultBlockUses", uses);
    }

    public String depleteEffect(String crateId, String def) {
        // Effect id as stored; the caller's default applies when none is set.
        return yaml.getString(path(crateId, "depleteEffect"), def);
    }

    public void setDepleteEffect(String crateId, String effectId) {
        set(crateId, "depleteEffect", effectId);
    }

    public boolean blockHologramEnabled(String crateId, boolean def) {
        // Stored under a nested hologram section, next to hologram.text.
        return yaml.getBoolean(path(crateId, "hologram.enabled"), def);
    }

    public void setBlockHologramEnabled(String crateId, boolean enabled) {
        set(crateId, "hologram.enabled", enabled);
    }

    public String blockHologramText(String crateId, String def) {
        return yaml.getString(path(crateId, "hologram.text"), def);
    }

    /**
     * Null removes the text, so the config format applies again.
     */
    public void setBlockHologramText(String crateId, String text) {
        set(crateId, "hologram.text", text);
    }

    // ---------------------------------------------------------------------
    // Preview
    // ---------------------------------------------------------------------

    public boolean previewEnabled(String crateId, boolean def) {
        return yaml.getBoolean(path(crateId, "previewEnabled"), def);
    }

    public void setPreviewEnabled(String crateId, boolean enabled) {
        set(crateId, "previewEnabled", enabled);
    }

    /**
     * Each call writes the whole file, so a menu that changes several settings saves once per
     * change.
     */
    private void set(String crateId, String field, Object value) {
        yaml.set(path(crateId, field), value);
        try {
            // Write failures are only printed, and the in-memory value stays changed.
            yaml.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
