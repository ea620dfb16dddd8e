/*
 * Manages menu theme packs stored under the packs section of theme-packs.yml in the plugin data
 * folder. The file is read again on every lookup, so edits take effect without a restart. Each
 * valid pack section becomes a ThemePack whose kitMenu part is copied into nested plain maps and
 * lists. Applying a pack first copies config.yml to a timestamped backup and stops if that copy
 * fails. It then replaces menus.kitMenu with the pack's map, stores the pack id under
 * menus.activeKitMenuTheme, saves the file and reloads the plugin config.
 */
package com.priveza.kits.menu;

import com.priveza.kits.util.ItemConfig;
import com.priveza.kits.util.Messages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public final class MenuThemePackService {

    /**
     * Date digits, a dash, then time to the second, so backup names sort chronologically.
     */
    private static final DateTimeFormatter BACKUP_FMT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    public record ThemePack(
        String id,
        String displayNameRaw,
        ItemStack icon,
        List<String> descriptionRaw,
        Map<String, Object> kitMenuSection
    ) {}

    private final Plugin plugin;
    @SuppressWarnings("unused")
    private final Messages messages;
    private final File packsFile;

    public MenuThemePackService(Plugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
        // A missing or unreadable file loads as an empty configuration, so the lookups below then
        // find no packs.
        this.packsFile = new File(plugin.getDataFolder(), "theme-packs.yml");
    }

    public List<ThemePack> listPacks() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(packsFile);
        ConfigurationSection packs = yaml.getConfigurationSection("packs");
        if (packs == null) return List.of();

        List<ThemePack> out = new ArrayList<>();
        // Only direct children of packs are read; each key is a pack id.
        for (String id : packs.getKeys(false)) {
            ThemePack p = getPack(id, packs.getConfigurationSection(id));
            if (p != null) out.add(p);
        }
        // Natural String order is case-sensitive, so an id starting with an uppercase letter sorts
        // before any starting with a lowercase one.
        out.sort(Comparator.comparing(ThemePack::id));
        return out;
    }

    public ThemePack getPack(String id) {
        // Blank ids are rejected before the file is read.
        if (id == null || id.isBlank()) return null;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(packsFile);
        ConfigurationSection packs = yaml.getConfigurationSection("packs");
        if (packs == null) return null;
        return getPack(id, packs.getConfigurationSection(id));
    }

    private ThemePack getPack(String id, ConfigurationSection sec) {
        if (sec == null) return null;
        // With no displayName, the pack id is shown instead.
        String displayName = sec.getString("displayName", id);

        // The painting icon stays unless the icon section parses to a non-null item that is not
        // AIR.
        ItemStack icon = new ItemStack(Material.PAINTING);
        ConfigurationSection iconSec = sec.getConfigurationSection("icon");
        if (iconSec != null) {
            ItemStack parsed = ItemConfig.parse(iconSec);
            if (parsed != null && parsed.getType() != Material.AIR) icon = parsed;
        }

        List<String> desc = sec.getStringList("description");
        if (desc == null) desc = List.of();

        ConfigurationSection km = sec.getConfigurationSection("kitMenu");
        // A pack without kitMenu counts as absent: listPacks skips it and applying it returns
        // null.
        if (km == null) return null;

        Map<String, Object> kmMap = toPlainMap(km);
        return new ThemePack(id, displayName, icon, desc, kmMap);
    }

    /**
     * Applies kitMenu pack into config.yml (menus.kitMenu) and backups config first.
     * @return the backup file on success, else null.
     */
    public File applyKitMenuPack(String packId) {
        ThemePack pack = getPack(packId);
        if (pack == null) return null;

        File cfgFile = new File(plugin.getDataFolder(), "config.yml");
        // The false flag keeps any existing file; the bundled default is only written when
        // config.yml is missing.
        if (!cfgFile.exists()) plugin.saveResource("config.yml", false);

        File backup = backupConfig(cfgFile);
        // If the backup fails, config.yml has not been touched yet.
        if (backup == null) return null;

        try {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(cfgFile);
            // Clears the old subtree so none of its keys survive next to the pack's keys.
            cfg.set("menus.kitMenu", null); // wipe old
            cfg.set("menus.kitMenu", pack.kitMenuSection());
            cfg.set("menus.activeKitMenuTheme", pack.id());
            cfg.save(cfgFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Reloads so the plugin's in-memory config matches the file just saved.
        plugin.reloadConfig();
        return backup;
    }

    private File backupConfig(File cfgFile) {
        try {
            File dir = new File(plugin.getDataFolder(), "backups");
            if (!dir.exists()) dir.mkdirs();

            String ts = LocalDateTime.now().format(BACKUP_FMT);
            File out = new File(dir, "config-backup-" + ts + ".yml");
            // A second apply within one second keeps the first backup and takes -1, -2, ...
            for (int n = 1; out.exists(); n++) out = new File(dir, "config-backup-" + ts + "-" + n + ".yml");

            // Files.copy without options fails when the target exists, which is why the loop above
            // picks a free name.
            Files.copy(cfgFile.toPath(), out.toPath());
            return out;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toPlainMap(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object val = section.get(key);
            if (val instanceof ConfigurationSection cs) {
                out.put(key, toPlainMap(cs));
            } else if (val instanceof List<?> list) {
                List<Object> mapped = new ArrayList<>();
                for (Object o : list) {
                    if (o instanceof ConfigurationSection cs) mapped.add(toPlainMap(cs));
                    else mapped.add(o);
                }
                out.put(key, mapped);
            } else {
                out.put(key, val);
            }
        }
        return out;
    }
}
