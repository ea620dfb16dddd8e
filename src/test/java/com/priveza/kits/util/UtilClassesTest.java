/*
 * Each test prepares data through files, config or menus, restarts when kit files must be read
 * again, and then checks what players receive or see. The restart and data helpers follow the same
 * pattern as the kit claim tests. The messages test also changes Text's shared setting and
 * restores it in a finally block.
 */
package com.priveza.kits.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.PluginTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Text, EnumParsers, TimeUtil and ItemCodec, through the code that calls them: cooldown overrides,
 * the particle library, items saved in kits and messages.
 */
class UtilClassesTest extends PluginTestBase {

    /**
     * Resolves a path under plugins/KitsCratesPlus inside the server directory dir.
     */
    private File data(String path) {
        return new File(dir, "plugins/KitsCratesPlus/" + path);
    }

    /**
     * Stops the server and starts a new one on the same dir, so files written before are loaded,
     * then reassigns plugin from the new server.
     */
    private void restart() {
        server.stop();
        server = StandInServer.start(dir, getClass().getClassLoader());
        plugin = (KitsCratesPlusPlugin) server.plugin();
        server.output();
    }

    /**
     * The legacy section-sign form lets colour and decoration be compared as plain strings; gold
     * then bold turns "Mini x" into "§6Mini §lx".
     */
    private static String legacy(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    @Test
    void cooldownOverrideInUnitFormAppliesAndAnUnreadableOneIsSkipped() throws IOException {
        // 1w2d3h is one week, two days and three hours. The assertion stops after "2d ", so the
        // hour part of the remaining time is not compared.
        Files.writeString(data("kits/timed.yml").toPath(), """
                id: timed
                type: INVENTORY
                cooldownSeconds: 60
                permission: kits.timed
                cooldownOverrides:
                  - {permission: kits.vip, cooldown: 1w2d3h}
                  - {permission: kits.bad, cooldown: bad}
                inventoryLayout:
                  slotMap:
                    '0': {item: {material: BREAD}}
                """);
        restart();
        // Each player holds the kit permission and exactly one override permission, so Vip gets
        // the unit-form override and Bad gets the unreadable one.
        run("join Vip", "perm Vip kits.timed", "perm Vip kits.vip", "join Bad", "perm Bad kits.timed", "perm Bad kits.bad");

        String vip = text("Vip: /kit timed", "Vip: /kit timed");
        assertTrue(vip.contains("[Vip] [Kits] This kit is on cooldown. Try again in 1w 2d "), vip);
        // "bad" is no duration: the override is dropped, not read as 0, so the base 60 s applies.
        String bad = text("Bad: /kit timed", "Bad: /kit timed");
        assertTrue(bad.contains("[Bad] [Kits] This kit is on cooldown."), bad);
        // The missing " 1w" also shows that Vip's override does not reach a player without
        // kits.vip.
        assertFalse(bad.contains(" 1w"), bad);
    }

    @Test
    void defaultParticleLibraryShowsTheOldNamesAsTodaysConstants() {
        // Slot 50 of the kit editor and then slot 16 of the next menu lead to the particle picker,
        // with a tick after each click.
        String picker = text("join Alex", "op Alex", "Alex: /kit create fx container", "Alex: /kit edit fx",
                "click Alex 50", "tick", "click Alex 16", "tick", "view Alex");

        assertTrue(picker.contains("[view Alex] \"Select Particle\""), picker);
        // Each name must appear as its own BLAZE_POWDER entry titled with the current Particle
        // constant.
        for (String name : List.of("FIREWORK", "ENCHANT", "HAPPY_VILLAGER", "TOTEM_OF_UNDYING", "HEART")) {
            assertTrue(picker.contains("BLAZE_POWDER x1 \"" + name + "\""), name);
        }
        // FIREWORKS_SPARK and TOTEM are the names these particles had before Bukkit renamed them
        // to FIREWORK and TOTEM_OF_UNDYING.
        assertFalse(picker.contains("FIREWORKS_SPARK") || picker.contains("\"TOTEM\""), picker);
    }

    @Test
    void namedItemWithLoreSurvivesBeingSavedInAKitAndReadBack() {
        // Alex claims mega_example and then creates kit copy. The assertion shows that copy is
        // saved from his inventory, with slot 0 stored as a b64 item.
        run("join Alex", "op Alex", "Alex: /kit mega_example", "Alex: /kit create copy");
        assertTrue(YamlConfiguration.loadConfiguration(data("kits/copy.yml")).contains("inventoryLayout.slotMap.0.item.b64"));
        // After the restart the kit can only come from copy.yml.
        restart();

        String given = text("join Bob", "kit give Bob copy", "inv Bob");
        assertTrue(given.contains("[inv Bob] 0 DIAMOND_SWORD x1 \"Mega Blade\" lore: Part of the mega example kit."), given);
        assertTrue(given.contains("[inv Bob] 5 GOLDEN_APPLE x8"), given);
        // The meta is read directly to check the exact codes: §b§l on the name and §7 on the lore
        // line.
        ItemMeta meta = server.player("Bob").getInventory().getItem(0).getItemMeta();
        assertEquals("§b§lMega Blade", meta.getDisplayName());
        assertEquals(List.of("§7Part of the mega example kit."), meta.getLore());
    }

    @Test
    void messagesReadMiniMessageAndAmpersandCodes() throws IOException {
        File file = data("messages.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // One key uses MiniMessage tags and the other uses & codes; reload() picks up the saved
        // file without a restart.
        yaml.set("kit.received", "<gold>Mini <bold>%kit_name%");
        yaml.set("kit.noPermissionUse", "&6Amp &l%id%");
        yaml.save(file);
        plugin.messages().reload();

        String sent = text("join Alex", "perm Alex priveza.kits.use.mega_example", "Alex: /kit mega_example",
                "Alex: /kit effects_example");
        // The mega_example claim shows kit.received. The effects_example attempt shows
        // kit.noPermissionUse, because Alex holds only mega_example's node, and %id% becomes that
        // kit's id.
        assertTrue(sent.contains("[Alex] [Kits] Mini mega_example"), sent);
        assertTrue(sent.contains("[Alex] [Kits] Amp effects_example"), sent);

        Messages messages = plugin.messages();
        // formatNoPrefix leaves out the prefix that format adds, which renders as §8[§6Kits§8]§r.
        assertEquals("§6Mini §lx", legacy(messages.formatNoPrefix("kit.received", Map.of("kit_name", "x"))));
        assertEquals("§6Amp §lx", legacy(messages.formatNoPrefix("kit.noPermissionUse", Map.of("id", "x"))));
        assertEquals("§8[§6Kits§8]§r §6Amp §lx", legacy(messages.format("kit.noPermissionUse", Map.of("id", "x"))));
        // A missing key gives nothing, and the section-sign strings of the legacy item path read back.
        assertEquals("", messages.raw("kit.noSuchKey"));
        assertEquals(Component.empty(), messages.format("kit.noSuchKey"));
        assertEquals("§b§lMega Blade", legacy(Text.mm("§b§lMega Blade")));

        // With MiniMessage off, & codes still work and tags stay text.
        plugin.getConfig().set("textFormatting.miniMessageEnabled", false);
        // Text is configured through a static call, so this setting is shared. It is reset in
        // finally so that later tests do not run with MiniMessage off.
        Text.configureFromConfig(plugin.getConfig());
        try {
            // With MiniMessage off, & codes are still turned into colours.
            assertEquals("§6Amp §lx", legacy(messages.formatNoPrefix("kit.noPermissionUse", Map.of("id", "x"))));
            assertEquals("<gold>Mini x", legacy(Text.mm("<gold>Mini x")));
        } finally {
            plugin.getConfig().set("textFormatting.miniMessageEnabled", true);
            Text.configureFromConfig(plugin.getConfig());
        }
    }
}
