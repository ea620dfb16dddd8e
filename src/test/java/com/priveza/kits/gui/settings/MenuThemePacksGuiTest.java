/*
 * Tests the theme pack list reached from /kcp. Applying a pack writes a backup of config.yml and
 * then rewrites the kit menu settings in it. The active pack is shown with an enchantment glint,
 * and the list shows 45 packs per page. A pack that is gone from theme-packs.yml when clicked
 * fails without touching config.yml or writing a backup.
 */
package com.priveza.kits.gui.settings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MenuThemePacksGuiTest extends PluginTestBase {

    private File dataFile(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    /**
     * Reads the open menu's item in a slot and reports whether its serialized meta has
     * enchantments, which is how the glint on the active pack is detected.
     */
    private boolean glints(int slot) {
        ItemStack item = server.player("Alex").getOpenInventory().getTopInventory().getItem(slot);
        return item.getItemMeta().serialize().containsKey("enchants");
    }

    @Test
    void appliedPackShowsInKitsMenu() {
        // Slot 16 of the /kcp menu opens the pack list.
        run("join Alex", "op Alex", "Alex: /kcp", "click Alex 16");
        String packs = text("view Alex");
        assertTrue(packs.contains("0 CHEST x1 \"Compact\""));
        assertTrue(packs.contains("1 HEART_OF_THE_SEA x1 \"Ocean\""));

        assertTrue(text("click Alex 1").contains("[Alex] [Kits] Applied theme pack ocean."));
        // The kits menu opened afterwards uses ocean's layout: 54 slots, blue panes, a compass
        // header and the page item in slot 50.
        String kits = text("close Alex", "tick", "close Alex", "Alex: /kits", "view Alex");
        assertTrue(kits.contains("\"Kits\" 54 slots"));
        assertTrue(kits.contains("0 BLUE_STAINED_GLASS_PANE"));
        assertTrue(kits.contains("4 COMPASS x1 \"Kits\" lore: Click a kit to claim it."));
        assertTrue(kits.contains("50 PAPER x1 \"Page 1/1\""));
    }

    @Test
    void secondPackRightAfterFirstAppliesWithBackupOfConfigBeforeIt() {
        run("join Alex", "op Alex", "Alex: /kcp", "click Alex 16");
        String out = text("click Alex 1", "click Alex 0");
        assertTrue(out.contains("Applied theme pack ocean."));
        assertTrue(out.contains("Applied theme pack compact."), out);
        assertFalse(out.contains("Failed to apply"));

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals("compact", config.getString("menus.activeKitMenuTheme"));
        // Compact's kit menu size of 27 has replaced the 54 slots ocean used.
        assertEquals(27, config.getInt("menus.kitMenu.size"));
        // Each apply keeps its own backup, even within one second: the original menu, then ocean's.
        assertEquals(List.of("", "ocean"), Arrays.stream(dataFile("backups").listFiles())
            .map(f -> YamlConfiguration.loadConfiguration(f).getString("menus.activeKitMenuTheme")).sorted().toList());

        // The active pack glints in the list.
        assertTrue(glints(0));
        assertFalse(glints(1));
    }

    @Test
    void packsArePagedAndVanishedPackIsRefused() throws Exception {
        YamlConfiguration packs = new YamlConfiguration();
        // Forty-six generated packs with a kit menu, plus one with none, which the list leaves
        // out.
        for (int i = 1; i <= 46; i++) {
            String id = String.format("packs.p%02d", i);
            packs.set(id + ".displayName", "P" + i);
            packs.set(id + ".kitMenu.size", 27);
        }
        packs.set("packs.nomenu.displayName", "No menu");
        packs.save(dataFile("theme-packs.yml"));

        run("join Alex", "op Alex", "Alex: /kcp", "click Alex 16");
        String first = text("view Alex");
        // Page one ends with P45 in slot 44; P46 starts page two, and the rest of that page is
        // filler.
        assertTrue(first.contains("44 PAINTING x1 \"P45\""));
        assertFalse(first.contains("No menu"));
        String second = text("click Alex 53", "view Alex");
        assertTrue(second.contains("0 PAINTING x1 \"P46\""));
        assertTrue(second.contains("1 GRAY_STAINED_GLASS_PANE"));

        // Emptying the file after the list is drawn makes the clicked P46 unknown. The failed
        // apply leaves config.yml unchanged byte for byte and creates no backups folder.
        new YamlConfiguration().save(dataFile("theme-packs.yml"));
        byte[] before = Files.readAllBytes(dataFile("config.yml").toPath());
        assertTrue(text("click Alex 0").contains("[Alex] [Kits] Error: Failed to apply theme pack"));
        assertArrayEquals(before, Files.readAllBytes(dataFile("config.yml").toPath()));
        assertFalse(dataFile("backups").exists());

        // After slot 51, the redrawn list has no pack in slot 0, because the file is now empty.
        assertTrue(text("click Alex 51", "view Alex").contains("0 GRAY_STAINED_GLASS_PANE"));
    }
}
