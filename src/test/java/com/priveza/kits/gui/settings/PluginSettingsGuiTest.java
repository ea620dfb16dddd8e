/*
 * Checks the plugin settings menu from /kcp. Toggles and the default reveal effect picked there
 * are held in the menu and written to config.yml only by Save, while closing leaves the file as it
 * was. Save also reloads messages.yml, so a changed message and the new formatting mode take
 * effect at once.
 */
package com.priveza.kits.gui.settings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PluginSettingsGuiTest extends PluginTestBase {

    private File configFile() {
        return new File(plugin.getDataFolder(), "config.yml");
    }

    @Test
    void saveWritesTogglesAndPickedRevealEffectToConfig() {
        // Slots 10 to 13 flip item reveal, MiniMessage, the flash effect and previews, as the
        // saved values below show.
        run("join Alex", "op Alex", "Alex: /kcp", "click Alex 10", "click Alex 11", "click Alex 12", "click Alex 13");
        // Picker slot 21 is Double Orbit with the Fire theme.
        String picked = text("click Alex 14", "click Alex 21", "tick", "view Alex");
        assertTrue(picked.contains("Default reveal effect: DOUBLE_ORBIT_FIRE"));
        assertTrue(picked.contains("14 RECOVERY_COMPASS x1 \"Default style: DOUBLE_ORBIT_FIRE\""));
        // Slot 22 is Save.
        run("click Alex 22");

        YamlConfiguration saved = YamlConfiguration.loadConfiguration(configFile());
        assertEquals(false, saved.get("crateReveal.enabled"));
        assertEquals(false, saved.get("textFormatting.miniMessageEnabled"));
        assertEquals(true, saved.get("crateReveal.flashEffect.enabled"));
        assertEquals(true, saved.get("cratePreview.enabled"));
        // The picked DOUBLE_ORBIT_FIRE is stored split into a style and a theme.
        assertEquals("DOUBLE_ORBIT", saved.getString("crateReveal.defaultStyle"));
        assertEquals("FIRE", saved.getString("crateReveal.defaultTheme"));
    }

    @Test
    void closeAfterTogglesAndPickLeavesConfigFileUntouched() throws Exception {
        byte[] before = Files.readAllBytes(configFile().toPath());
        run("join Alex", "op Alex", "Alex: /kcp", "click Alex 10", "click Alex 13", "click Alex 14", "click Alex 5",
            "tick", "click Alex 26");
        // Slot 26 closed the menu without saving: the file is unchanged, and reopening shows item
        // reveal still ON.
        assertArrayEquals(before, Files.readAllBytes(configFile().toPath()));
        assertTrue(text("Alex: /kcp", "view Alex").contains("\"Item reveal [ON]\""));
    }

    @Test
    void saveReloadsMessagesFileAndTextFormatting() throws Exception {
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(messagesFile);
        messages.set("gui.settings.saved", "<green>Stored &anow");
        messages.save(messagesFile);

        // MiniMessage turned off: the reloaded message keeps its tags as text and reads & codes only.
        String out = text("join Alex", "op Alex", "Alex: /kcp", "click Alex 11", "click Alex 22");
        // With MiniMessage off, the &a code is removed, and the tags in both the prefix and the
        // message are printed as plain text.
        assertTrue(out.contains("[Alex] <dark_gray>[<gold>Kits</gold>]</dark_gray> <green>Stored now"), out);
    }
}
