package com.priveza.kits.crates;

import com.priveza.kits.cooldowns.PermissionCooldowns;
import com.priveza.kits.engine.LootNode;
import com.priveza.kits.engine.YamlLootParser;
import com.priveza.kits.engine.YamlLootWriter;
import com.priveza.kits.util.EnumParsers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * YAML repository for crates.
 *
 * Stored in: dataFolder/crates/*.yml
 *
 * Saves:
 * - id, tier, permission, cooldownSeconds, cooldownOverrides
 * - revealStyle, revealTheme (+ legacy revealEffect)
 * - displayName
 * - containerRoot (LootNode tree)
 * - animation settings (sounds/particles)
 */
public final class YamlCrateRepository implements CrateRepository {

    private final Plugin plugin;
    private final File cratesDir;

    /**
     * Creates the crates folder up front so loadAll has a directory to list even before any crate
     * is saved.
     */
    public YamlCrateRepository(Plugin plugin) {
        this.plugin = plugin;
        this.cratesDir = new File(plugin.getDataFolder(), "crates");
        if (!cratesDir.exists()) cratesDir.mkdirs();
    }

    @Override
    public Map<String, CrateDefinition> loadAll() {
        Map<String, CrateDefinition> out = new HashMap<>();
        // The extension match ignores case, so "Gold.YML" is loaded too. listFiles returns null
        // when the folder is missing or unreadable, which gives an empty map.
        File[] files = cratesDir.listFiles((d, name) -> name.toLowerCase().endsWith(".yml"));
        if (files == null) return out;

        for (File file : files) {
            // Each file is loaded on its own, so one broken file is logged and skipped without
            // stopping the rest.
            try {
                CrateDefinition crate = loadOne(file);
                // Keys are lowercased so lookups ignore case and match the file name that save and
                // delete build. Two files whose ids differ only in case share one key, and the
                // later one in listing order wins.
                if (crate != null) out.put(crate.id().toLowerCase(), crate);
            } catch (Exception ex) {
                plugin.getLogger().warning("[KitsCratesPlus] Failed to load crate file: " + file.getName());
                ex.printStackTrace();
            }
        }
        return out;
    }

    @Override
    public void save(CrateDefinition crate) {
        if (crate == null) return;
        // The file name is the lowercased id, so saving "Gold" overwrites gold.yml rather than
        // creating a second file.
        File file = new File(cratesDir, crate.id().toLowerCase() + ".yml");

        YamlConfiguration y = new YamlConfiguration();
        y.set("id", crate.id());
        y.set("tier", crate.tier());
        y.set("permission", crate.permission());
        y.set("cooldownSeconds", crate.cooldownSeconds());
        PermissionCooldowns.save(y, "cooldownOverrides", crate.cooldownOverrides());

        // new reveal config
        y.set("revealStyle", crate.revealStyle() == null ? null : crate.revealStyle().name().toLowerCase());
        y.set("revealTheme", crate.revealTheme() == null ? null : crate.revealTheme().name().toLowerCase());
        y.set("displayName", crate.displayName());

        // ---- Legacy compatibility
        // Also write the combined "revealEffect" key (e.g. "orbit_green").
        if (crate.revealStyle() != null && crate.revealTheme() != null) {
            // On load this key takes priority over revealStyle and revealTheme, so it must always
            // agree with them. It is split at its last underscore (theme names have none).
            y.set("revealEffect", (crate.revealStyle().name() + "_" + crate.revealTheme().name()).toLowerCase());
        }

        if (crate.root() != null) {
            // With no root the key is left out, and loading then hands parseNode a null section.
            y.set("containerRoot", YamlLootWriter.toMap(crate.root()));
        }

        // The animation section is always written, using defaults when the crate has none.
        writeAnimation(y.createSection("animation"), crate.animation() == null ? AnimationSettings.defaults() : crate.animation());

        try {
            y.save(file);
        } catch (IOException e) {
            // Rethrown, so callers can tell the save failed.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean delete(String crateId) {
        if (crateId == null) return false;
        File file = new File(cratesDir, crateId.toLowerCase() + ".yml");
        // Uses the same lowercased file name as save. Returns false when the file is absent or
        // cannot be deleted.
        return file.exists() && file.delete();
    }

    // ---------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------

    private CrateDefinition loadOne(File file) throws Exception {
        // load throws on malformed YAML, so loadAll skips the file instead of loading an empty
        // crate.
        YamlConfiguration y = new YamlConfiguration();
        y.load(file);

        String id = y.getString("id");
        if (id == null || id.isBlank()) {
            // When the id is missing, the file name without its ".yml" extension, in any case,
            // becomes the id.
            id = file.getName().substring(0, file.getName().length() - 4);
        }

        int tier = y.getInt("tier", 1);
        // Tier is clamped to 1..6. For example, 9 becomes 6 and 0 becomes 1.
        tier = Math.min(6, Math.max(1, tier));

        // The default permission is built from the id. For example, id "gold" gives
        // "priveza.crates.use.gold".
        String permission = y.getString("permission", "priveza.crates.use." + id);
        long cooldownSeconds = y.getLong("cooldownSeconds", 0L);

        Map<String, Long> cooldownOverrides = PermissionCooldowns.load(y, "cooldownOverrides");
        String displayName = y.getString("displayName", null);

        // ---- New reveal config ----
        // Missing/blank values mean "no preference".
        String effectRaw = y.getString("revealEffect");
        String styleRaw = y.getString("revealStyle");
        String themeRaw = y.getString("revealTheme");

        // Legacy single-key override (wins if present)
        if (effectRaw != null && !effectRaw.isBlank()) {
            String raw = effectRaw.trim();
            String[] parts;
            // Delimiter preference is ':' then '|' then '_'. ':' and '|' split at the first one, so
            // "a:b:c" gives style "a" and theme "b:c"; '_' at the last, as only style names contain
            // it ("double_orbit_gold"). Without a delimiter the separate keys are kept.
            if (raw.contains(":")) parts = raw.split(":", 2);
            else if (raw.contains("|")) parts = raw.split("\\|", 2);
            else parts = raw.split("_(?=[^_]*$)", 2); // last delimiter preference

            if (parts.length == 2) {
                styleRaw = parts[0];
                themeRaw = parts[1];
            }
        }


        // If older configs stored combined keys (revealStyle: orbit_green) but no theme key, try to recover
        if ((themeRaw == null || themeRaw.isBlank()) && styleRaw != null && styleRaw.contains("_")) {
            // This splits at the last underscore, and only when the suffix parses as a theme. A
            // style name that itself contains underscores therefore stays whole.
            String raw = styleRaw.trim();
            int idx = raw.lastIndexOf('_');
            // Requiring idx > 0 and idx < length - 1 keeps both halves non-empty.
            if (idx > 0 && idx < raw.length() - 1) {
                String maybeTheme = raw.substring(idx + 1);
                // Only accept as theme if valid
                final RevealTheme parsedTheme = RevealTheme.parse(maybeTheme, null);
                if (parsedTheme != null) {
                    themeRaw = maybeTheme;
                    styleRaw = raw.substring(0, idx);
                }
            }
        }

        // A missing or blank style means no preference (null), but an unparsable style becomes
        // ORBIT. The theme always falls back to DEFAULT, even when absent.
        final boolean hasStyle = styleRaw != null && !styleRaw.isBlank();
        RevealStyle revealStyle = hasStyle
            ? RevealStyle.parse(styleRaw, RevealStyle.ORBIT)
            : null;
        RevealTheme revealTheme = RevealTheme.parse(themeRaw, RevealTheme.DEFAULT);

        AnimationSettings anim = readAnimation(y.getConfigurationSection("animation"));

        // containerRoot (root node) - supports nested container entries
        LootNode root = YamlLootParser.parseNode(
            y.getConfigurationSection("containerRoot"),
            0,
            1,
            plugin.getLogger()
        );

        return new CrateDefinition(id, tier, permission, cooldownSeconds, cooldownOverrides, root, anim, revealStyle, revealTheme, displayName);
    }

    // ---------------------------------------------------------------------
    // Animation
    // ---------------------------------------------------------------------

    private AnimationSettings readAnimation(ConfigurationSection sec) {
        if (sec == null) return AnimationSettings.defaults();

        // Each number falls back to its default on its own, so a partial section keeps whatever
        // values it does set.
        int durationTicks = sec.getInt("durationTicks", AnimationSettings.defaults().durationTicks());
        int cascadeDelayTicks = sec.getInt("cascadeDelayTicks", AnimationSettings.defaults().cascadeDelayTicks());
        int postWinDelayTicks = sec.getInt("postWinDelayTicks", AnimationSettings.defaults().postWinDelayTicks());
        int ticksPerStep = sec.getInt("ticksPerStep", AnimationSettings.defaults().ticksPerStep());
        int maxTickDelay = sec.getInt("maxTickDelay", AnimationSettings.defaults().maxTickDelay());
        double easingPower = sec.getDouble("easingPower", AnimationSettings.defaults().easingPower());

        // Missing or unparsable names come back null here and are replaced by defaults below.
        Sound tickSound = EnumParsers.parseSound(sec.getString("tickSound"));
        Sound landSound = EnumParsers.parseSound(sec.getString("landSound"));
        Sound winSound = EnumParsers.parseSound(sec.getString("winSound"));

        Particle onTick = null;
        Particle onLand = null;
        Particle onWin = null;

        ConfigurationSection p = sec.getConfigurationSection("particles");
        if (p != null) {
            onTick = EnumParsers.parseParticle(p.getString("onTick"));
            onLand = EnumParsers.parseParticle(p.getString("onLand"));
            onWin = EnumParsers.parseParticle(p.getString("onWin"));
        }

        // Fill blanks with defaults
        AnimationSettings def = AnimationSettings.defaults();
        // After this block no sound or particle is null, so the next save writes the defaults out
        // explicitly.
        if (tickSound == null) tickSound = def.tickSound();
        if (landSound == null) landSound = def.landSound();
        if (winSound == null) winSound = def.winSound();
        if (onTick == null) onTick = def.onTickParticle();
        if (onLand == null) onLand = def.onLandParticle();
        if (onWin == null) onWin = def.onWinParticle();

        return new AnimationSettings(
                durationTicks, cascadeDelayTicks, postWinDelayTicks,
                ticksPerStep, maxTickDelay, easingPower,
                tickSound, landSound, winSound,
                onTick, onLand, onWin
        );
    }

    private void writeAnimation(ConfigurationSection sec, AnimationSettings a) {
        if (sec == null || a == null) return;

        sec.set("durationTicks", a.durationTicks());
        sec.set("cascadeDelayTicks", a.cascadeDelayTicks());
        sec.set("postWinDelayTicks", a.postWinDelayTicks());
        sec.set("ticksPerStep", a.ticksPerStep());
        sec.set("maxTickDelay", a.maxTickDelay());
        sec.set("easingPower", a.easingPower());

        // Enum names are written lowercased and read back through EnumParsers in readAnimation.
        sec.set("tickSound", a.tickSound() == null ? null : a.tickSound().name().toLowerCase());
        sec.set("landSound", a.landSound() == null ? null : a.landSound().name().toLowerCase());
        sec.set("winSound", a.winSound() == null ? null : a.winSound().name().toLowerCase());

        // createSection replaces any existing particles section rather than merging into it.
        ConfigurationSection p = sec.createSection("particles");
        p.set("onTick", a.onTickParticle() == null ? null : a.onTickParticle().name().toLowerCase());
        p.set("onLand", a.onLandParticle() == null ? null : a.onLandParticle().name().toLowerCase());
        p.set("onWin", a.onWinParticle() == null ? null : a.onWinParticle().name().toLowerCase());
    }

}
