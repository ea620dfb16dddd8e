/*
 * Exercises the kit settings menu opened from the inventory editor. Values are typed in chat or
 * picked with clicks, cooldown overrides are added, changed, renamed and removed, and the Display
 * tab sets the name, description and icon. Typed values reach the kit only through the editor's
 * Save, while the first-join toggle writes config.yml at once. Results are read back by reopening
 * the menus, by loading config.yml and by claims from a second player.
 */
package com.priveza.kits.gui.kits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class KitSettingsGuiTest extends PluginTestBase {

    /** Alex (op) makes kit k1 from two diamonds and opens its settings from the inventory editor. */
    private void openSettings() {
        // Slot 49 of the inventory editor opens the settings menu.
        run("join Alex", "op Alex", "give Alex DIAMOND 2", "Alex: /kit create k1 inventory", "Alex: /kit edit k1",
            "click Alex 49");
    }

    @Test
    void settingsTypedAndPickedInTheEditorAreSavedWithTheKit() {
        openSettings();
        // Slot 20 asks in chat for the cooldown and slot 24 for the permission; the clicks that
        // follow set the toggles checked further down.
        run("click Alex 20", "chat Alex 1h", "tick", "click Alex 24", "chat Alex vip.kit", "tick",
            "click Alex 30", "click Alex 32", "click Alex 34", "click Alex 22", "click Alex 1", "tick");
        // Cooldown rules: add two, change the second's duration, remove the first with Q.
        run("click Alex 26", "click Alex 40", "chat Alex rank.old 1m", "tick 2", "click Alex 40", "chat Alex rank.vip 10m",
            "tick 2", "click Alex 11", "chat Alex 5m", "tick 2", "click Alex 10 drop", "click Alex 36", "tick");
        // Slot 12, reached through slot 28, takes the custom receive message, which uses the
        // %kit_name% placeholder.
        run("click Alex 28", "click Alex 12", "chat Alex <gold>Got %kit_name%", "tick", "click Alex 16",
            "click Alex 22", "tick");
        // Display tab; raw 72 is hotbar slot 0 below the 45-slot menu.
        run("click Alex 1", "click Alex 20", "chat Alex <red>Mega", "tick", "click Alex 22", "chat Alex a | b", "tick",
            "click Alex 72", "click Alex 24", "click Alex 72", "click Alex 44", "tick", "click Alex 53");

        // The first-join choice is read straight from config.yml on disk.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
        assertEquals(true, config.get("firstJoinKit.enabled"));
        assertEquals("k1", config.getString("firstJoinKit.kitId"));

        String settings = text("Alex: /kit edit k1", "click Alex 49", "view Alex");
        assertTrue(settings.contains("\"Cooldown\" lore: Current: 1h"), settings);
        assertTrue(settings.contains("\"Permission\" lore: Current: vip.kit"), settings);
        assertTrue(settings.contains("\"One-Time Claim\" lore: Current: Enabled"), settings);
        assertTrue(settings.contains("Current: This kit is selected"), settings);
        assertTrue(settings.contains("\"Crate Preview Override\" lore: Current: Enabled"), settings);
        assertTrue(settings.contains("Current: Double Orbit • Default"), settings);
        assertTrue(settings.contains("\"Receive Message\" lore: Current: Custom | Prefix: Off"), settings);
        String rules = text("click Alex 26", "view Alex");
        assertTrue(rules.contains("10 PAPER x1 \"rank.vip\" lore: Cooldown: 5m"), rules);
        assertFalse(rules.contains("rank.old"), rules);
        String display = text("click Alex 36", "tick", "click Alex 1", "view Alex");
        assertTrue(display.contains("Current: | Mega") && display.contains("Current description: | a | b"), display);
        assertTrue(display.contains("24 DIAMOND x1 \"Menu Icon\""), display);

        // Bob may claim it through the typed permission, gets the custom message once, then one-time applies.
        String claims = text("join Bob", "perm Bob vip.kit", "Bob: /kit k1", "Bob: /kit k1");
        // %kit_name% is replaced with the display name Mega set on the Display tab, and no [Kits]
        // prefix is added because the prefix is off.
        assertTrue(claims.contains("[Bob] Got Mega"), claims);
        // The second claim is refused because One-Time Claim is on.
        assertTrue(claims.contains("[Bob] [Kits] You have already claimed kit k1."), claims);
    }

    @Test
    void aNameClearedAfterALegacyKitMenuFileWasMergedStaysCleared() throws IOException {
        // A legacy kit-menu.yml gives k1 the name Old before the menu opens.
        Files.writeString(new File(plugin.getDataFolder(), "kit-menu.yml").toPath(), "kits:\n  k1:\n    name: Old\n");
        plugin.kitMenuStore().reload();
        openSettings();
        assertTrue(text("click Alex 1", "view Alex").contains("Current: | Old"));
        run("click Alex 20", "chat Alex clear", "tick");
        plugin.kitMenuStore().reload();
        // Answering clear must leave no name after the store reloads, so the legacy file's value
        // does not come back.
        assertNull(plugin.kitMenuStore().getName("k1"));
    }

    @Test
    void cooldownRulesKeepTheOrderTheyWereAddedInThroughSave() {
        openSettings();
        // Three rules are added in the order vip, old, mvp.
        run("click Alex 26", "click Alex 40", "chat Alex rank.vip 10m", "tick 2", "click Alex 40", "chat Alex rank.old 1m",
            "tick 2", "click Alex 40", "chat Alex rank.mvp 5m", "tick 2");
        // A renamed rule moves to the end.
        run("click Alex 10 right", "chat Alex rank.top", "tick 2", "click Alex 36", "tick", "click Alex 44", "tick",
            "click Alex 53");
        // rank.vip, renamed to rank.top, is now last and keeps its 10m duration after Save.
        String rules = text("Alex: /kit edit k1", "click Alex 49", "click Alex 26", "view Alex");
        assertTrue(rules.contains("10 PAPER x1 \"rank.old\"") && rules.contains("11 PAPER x1 \"rank.mvp\"")
            && rules.contains("12 PAPER x1 \"rank.top\" lore: Cooldown: 10m"), rules);
    }

    @Test
    void badOrCancelledAnswersChangeNothingAndCloseDropsUnsavedSettings() {
        openSettings();
        // An unparseable time is refused and the prompt stays open until cancel, leaving Current:
        // None.
        String cooldown = text("click Alex 20", "chat Alex soon", "tick", "chat Alex cancel", "tick", "view Alex");
        assertTrue(cooldown.contains("Invalid time.") && cooldown.contains("Cancelled."), cooldown);
        assertTrue(cooldown.contains("\"Cooldown\" lore: Current: None"), cooldown);
        // A rule needs both a permission and a duration, so the name alone is rejected.
        String rule = text("click Alex 26", "click Alex 40", "chat Alex rank.vip", "tick", "chat Alex cancel", "tick 2",
            "view Alex");
        assertTrue(rule.contains("Invalid format.") && rule.contains("No Cooldown Overrides"), rule);

        // Right-click turns first-join off again, at once.
        run("click Alex 36", "tick", "click Alex 32", "click Alex 32 right");
        assertEquals(false, YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"))
            .get("firstJoinKit.enabled"));

        // What is typed reaches the kit only through the editor's Save.
        run("click Alex 20", "chat Alex 2h", "tick", "click Alex 44", "tick", "click Alex 45");
        assertTrue(text("Alex: /kit edit k1", "click Alex 49", "view Alex").contains("\"Cooldown\" lore: Current: None"));
    }
}
