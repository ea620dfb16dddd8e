/*
 * Reads and writes kit definitions as one YAML file per kit in a kits folder under the plugin data
 * folder. loadAll scans for .yml files and builds each kit through loadOne, which reads the shared
 * fields and then either an inventory layout or a container loot tree, chosen by the stored type.
 * save writes the same keys into a fresh configuration, so both sides must use matching paths;
 * inventory slots, armor pieces and the offhand all go through writeSlotItem and readSlotItem.
 * File names and map keys are the lowercased kit id.
 */
package com.priveza.kits.kits;

import com.priveza.kits.cooldowns.PermissionCooldowns;
import com.priveza.kits.engine.LootNode;
import com.priveza.kits.engine.YamlLootParser;
import com.priveza.kits.engine.YamlLootWriter;
import com.priveza.kits.util.ItemConfig;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Simple YAML-backed repository.
 *
 * Files live in the plugin data folder under kits/*.yml
 */
public final class YamlKitRepository implements KitRepository {

    private final Plugin plugin;
    /**
     * Created by the constructor if absent; every kit file sits directly in this folder, named
     * after the lowercased id plus ".yml".
     */
    private final File kitsDir;

    public YamlKitRepository(Plugin plugin) {
        this.plugin = plugin;
        this.kitsDir = new File(plugin.getDataFolder(), "kits");
        if (!kitsDir.exists()) {
            kitsDir.mkdirs();
        }
    }

    @Override
    public Map<String, KitDefinition> loadAll() {
        Map<String, KitDefinition> out = new HashMap<>();
        // The suffix match ignores case, which loadOne's fallback id relies on when it strips
        // exactly four characters.
        File[] files = kitsDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        // listFiles returns null when the folder is missing or cannot be read; an empty map is
        // returned then.
        if (files == null) return out;

        for (File f : files) {
            try {
                KitDefinition kit = loadOne(f);
                // Keys are lowercased, so two files whose ids differ only by case collapse to
                // whichever is put last.
                if (kit != null) out.put(kit.id().toLowerCase(), kit);
            } catch (Exception ex) {
                // A bad file is logged and skipped so the other kits still load.
                plugin.getLogger().warning("[KitsCratesPlus] Failed to load kit file: " + f.getName());
                ex.printStackTrace();
            }
        }
        return out;
    }

    @Override
    public void save(KitDefinition kit) {
        if (kit == null) return;
        // The id is lowercased for the file name, so saving "Starter" overwrites starter.yml, the
        // same file delete("starter") removes.
        File f = new File(kitsDir, kit.id().toLowerCase() + ".yml");

        // A fresh configuration replaces the whole file, so keys not written here, such as a
        // layout left from an earlier type, do not survive a save.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("id", kit.id());
        yaml.set("type", kit.type().name());
        yaml.set("cooldownSeconds", kit.cooldownSeconds());
        PermissionCooldowns.save(yaml, "cooldownOverrides", kit.cooldownOverrides());
        yaml.set("permission", kit.permission());
        yaml.set("oneTimeOnly", kit.oneTimeOnly());

        // Kit types other than these two are saved with only the shared fields.
        if (kit instanceof InventoryKitDefinition invKit) {
            writeInventoryLayout(yaml, invKit.layout());
        } else if (kit instanceof ContainerKitDefinition containerKit) {
            if (containerKit.root() != null) {
                yaml.set("containerRoot", YamlLootWriter.toMap(containerKit.root()));
            }
        }

        try {
            yaml.save(f);
        } catch (IOException e) {
            // Rethrown, so callers can tell the save failed.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean delete(String kitId) {
        if (kitId == null) return false;
        File f = new File(kitsDir, kitId.toLowerCase() + ".yml");
        // False when the file is missing or could not be deleted.
        return f.exists() && f.delete();
    }

    private KitDefinition loadOne(File f) throws Exception {
        // load throws on malformed YAML, so loadAll skips the file instead of loading an empty kit.
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(f);

        String id = yaml.getString("id");
        // Falls back to the file name, e.g. "starter.yml" or "starter.YML" gives "starter".
        if (id == null || id.isBlank()) id = f.getName().substring(0, f.getName().length() - 4);
        // INVENTORY is passed as the fallback for an absent or unknown type.
        KitType type = KitType.parse(yaml.getString("type"), KitType.INVENTORY);

        // A missing cooldown means 0, and a missing oneTimeOnly means false.
        long cooldownSeconds = yaml.getLong("cooldownSeconds", 0L);
        Map<String, Long> cooldownOverrides = PermissionCooldowns.load(yaml, "cooldownOverrides");
        // The default permission uses the id as read, e.g. "priveza.kits.use.starter".
        String permission = yaml.getString("permission", "priveza.kits.use." + id);
        boolean oneTimeOnly = yaml.getBoolean("oneTimeOnly", false);

        // As a switch expression over an enum this must name every KitType constant, so adding a
        // constant requires a case here.
        return switch (type) {
            case INVENTORY -> {
                InventoryLayout layout = readInventoryLayout(yaml);
                yield new InventoryKitDefinition(id, cooldownSeconds, cooldownOverrides, permission, oneTimeOnly, layout);
            }
            case CONTAINER -> {
                ConfigurationSection rootSec = yaml.getConfigurationSection("containerRoot");
                LootNode root = YamlLootParser.parseNode(rootSec, 0, 1, plugin.getLogger());
                yield new ContainerKitDefinition(id, cooldownSeconds, cooldownOverrides, permission, oneTimeOnly, root);
            }
        };
    }

    private InventoryLayout readInventoryLayout(YamlConfiguration yaml) {
        ConfigurationSection layout = yaml.getConfigurationSection("inventoryLayout");
        if (layout == null) {
            // Fallback: empty layout
            return new InventoryLayout(new HashMap<>(), new ArmorLayout(null, null, null, null), null);
        }

        Map<Integer, SlotItem> slotMap = new HashMap<>();
        ConfigurationSection slotMapSection = layout.getConfigurationSection("slotMap");
        if (slotMapSection != null) {
            // Keys that are not integers are skipped and slot numbers are not range-checked; a
            // slot whose entry cannot be read is left out of the map.
            for (String key : slotMapSection.getKeys(false)) {
                try {
                    int slot = Integer.parseInt(key);
                    ConfigurationSection slotSection = slotMapSection.getConfigurationSection(key);
                    if (slotSection == null) continue;
                    SlotItem slotItem = readSlotItem(slotSection);
                    if (slotItem != null) {
                        slotMap.put(slot, slotItem);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }

        // Read armor
        ArmorLayout armor = readArmorLayout(layout.getConfigurationSection("armor"));

        // Read offhand
        SlotItem offhand = null;
        if (layout.isConfigurationSection("offhand")) {
            offhand = readSlotItem(layout.getConfigurationSection("offhand"));
        }

        return new InventoryLayout(slotMap, armor, offhand);
    }

    private ArmorLayout readArmorLayout(ConfigurationSection armorSec) {
        if (armorSec == null) {
            return new ArmorLayout(null, null, null, null);
        }
        // A missing or non-section piece gives null, the same state writeSlotItem produces by
        // writing nothing for an empty piece.
        SlotItem helmet = armorSec.isConfigurationSection("helmet") ? readSlotItem(armorSec.getConfigurationSection("helmet")) : null;
        SlotItem chest = armorSec.isConfigurationSection("chest") ? readSlotItem(armorSec.getConfigurationSection("chest")) : null;
        SlotItem legs = armorSec.isConfigurationSection("legs") ? readSlotItem(armorSec.getConfigurationSection("legs")) : null;
        SlotItem boots = armorSec.isConfigurationSection("boots") ? readSlotItem(armorSec.getConfigurationSection("boots")) : null;
        return new ArmorLayout(helmet, chest, legs, boots);
    }

    private SlotItem readSlotItem(ConfigurationSection sec) {
        if (sec == null) return null;

        String typeRaw = sec.getString("type");
        SlotItemType type = SlotItemType.ITEM;
        if (typeRaw != null && !typeRaw.isBlank()) {
            try {
                // A type name in any case is accepted; an unknown name falls back to ITEM instead
                // of dropping the slot.
                type = SlotItemType.valueOf(typeRaw.trim().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                type = SlotItemType.ITEM;
            }
        } else {
            // Without an explicit type, the slot is a regular item
            if (sec.contains("item")) {
                type = SlotItemType.ITEM;
            } else {
                type = SlotItemType.ITEM; // Default
            }
        }

        // A missing chance means 100; whatever is read then passes through the record's compact
        // constructor, which clamps it with Chance.clamp.
        double chance = sec.getDouble("chance", 100.0);

        if (type == SlotItemType.CONTAINER) {
            // Parse nested container from "container" section
            ConfigurationSection containerSec = sec.getConfigurationSection("container");
            LootNode container = YamlLootParser.parseNode(containerSec, 0, 1, plugin.getLogger());
            // A container slot whose loot tree cannot be parsed is dropped.
            if (container == null) return null;
            return new SlotItem(SlotItemType.CONTAINER, null, chance, null, container);
        } else {
            // Parse regular item
            ItemStack item = ItemConfig.parse(sec.get("item"));
            // A slot with no readable item is dropped rather than kept empty.
            if (item == null) return null;
            // Only a present key becomes an override, e.g. amountOverride: 3; an absent key gives
            // null, so a missing value and an explicit one stay distinguishable.
            Integer amountOverride = sec.contains("amountOverride") ? Integer.valueOf(sec.getInt("amountOverride")) : null;
            return new SlotItem(SlotItemType.ITEM, item, chance, amountOverride, null);
        }
    }

    private void writeInventoryLayout(YamlConfiguration yaml, InventoryLayout layout) {
        if (layout == null) return;

        // Write slot map
        for (Map.Entry<Integer, SlotItem> e : layout.slotMap().entrySet()) {
            // Slot numbers become path keys, e.g. slot 7 is written under
            // inventoryLayout.slotMap.7, which readInventoryLayout turns back into 7 with
            // Integer.parseInt.
            String base = "inventoryLayout.slotMap." + e.getKey();
            writeSlotItem(yaml, base, e.getValue());
        }

        // Write armor
        writeSlotItem(yaml, "inventoryLayout.armor.helmet", layout.armor().helmet());
        writeSlotItem(yaml, "inventoryLayout.armor.chest", layout.armor().chest());
        writeSlotItem(yaml, "inventoryLayout.armor.legs", layout.armor().legs());
        writeSlotItem(yaml, "inventoryLayout.armor.boots", layout.armor().boots());

        // Write offhand
        writeSlotItem(yaml, "inventoryLayout.offhand", layout.offhand());
    }

    private void writeSlotItem(YamlConfiguration yaml, String path, SlotItem si) {
        if (yaml == null || si == null) return;

        // type and chance are always written first, so even a container slot without a tree leaves
        // an entry.
        yaml.set(path + ".type", si.type().name());
        yaml.set(path + ".chance", si.chance());

        if (si.type() == SlotItemType.CONTAINER) {
            if (si.container() != null) {
                yaml.set(path + ".container", YamlLootWriter.toMap(si.container()));
            }
        } else {
            // An item slot with no item keeps only its type and chance.
            if (si.item() == null) return;
            yaml.set(path + ".item", ItemConfig.serialize(si.item()));
            if (si.amountOverride() != null) {
                // Written only when set, matching the contains check in readSlotItem.
                yaml.set(path + ".amountOverride", si.amountOverride());
            }
        }
    }
}
