/*
 * Builds crates through the editor GUI with scripted clicks and chat, then reloads or reopens the
 * editor to confirm what was saved, what closing without saving drops, and that an access-settings
 * cooldown survives the editor save. Clicks use raw slots: the editor's 54 slots are 0 to 53, the
 * player's main inventory follows at 54 to 80, and the hotbar at 81 to 89. Slot 81 is therefore
 * the first given item and 82 the second.
 */
package com.priveza.kits.gui.crates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import org.junit.jupiter.api.Test;

class CrateEditorGuiTest extends PluginTestBase {

    @Test
    void theEditorBuildsACrateThatSurvivesAReload() {
        // The diamond is shift-clicked in from hotbar slot 81. The emerald is picked up from 82
        // onto the cursor and put into editor slot 1.
        run("join Alex", "op Alex", "give Alex DIAMOND 5", "give Alex EMERALD 2", "Alex: /crate create ed 1", "Alex: /crate edit ed",
                // Entries: shift-clicked, from the cursor, +5% with shift, -1% in the chance menu.
                "click Alex 81 shift_left", "click Alex 82", "click Alex 1", "click Alex 82", "click Alex 0 shift_right", "click Alex 0 shift_left",
                "click Alex 1 right", "click Alex 12", "click Alex 26", "tick",
                // Pick mode, count, duplicates, tier, a nested container holding an item.
                "click Alex 45", "click Alex 46 right", "click Alex 48", "click Alex 50 right",
                "click Alex 49", "click Alex 2", "click Alex 81 shift_left", "click Alex 53", "tick");
        // Effects: a sound and a particle from their pickers, a console command typed in chat.
        String menu = text("click Alex 51", "view Alex");
        assertTrue(menu.contains("[view Alex] 10 PAPER x1 \"Player command\""), menu);
        // Slots 14, 16 and 12 of the effects menu start the sound picker, the particle picker and
        // the chat prompt for a console command. The picks shown reload as
        // BLOCK_AMETHYST_BLOCK_CHIME and FIREWORK x20.
        run("click Alex 14", "tick", "click Alex 0", "click Alex 52", "tick",
                "click Alex 51", "click Alex 16", "tick", "click Alex 0", "click Alex 52", "tick",
                "click Alex 51", "click Alex 12", "tick", "chat Alex /say hi %player%", "tick 2",
                // The reveal effect from the picker's second page, the name typed in chat.
                "click Alex 47", "click Alex 53", "click Alex 10", "tick", "click Alex 44 right", "chat Alex <gold>Shiny", "tick 2");
        assertTrue(text("click Alex 53").contains("[Alex] [Kits] Crate ed saved."));

        // The reload reads the saved file, so the checks below see what was written, not the
        // editor's memory.
        plugin.crateManager().reload();
        String view = text("Alex: /crate edit ed", "view Alex");
        for (String line : new String[] {"0 DIAMOND x5 lore: Chance: 95%", "1 EMERALD x2 lore: Chance: 99%", "2 BARREL x1 \"Container (100%)\"",
                "3 JUKEBOX x1 \"Sound (100%)\"", "Sound: BLOCK_AMETHYST_BLOCK_CHIME (1.0, 1.0)", "4 FIREWORK_STAR x1 \"Particle (100%)\"",
                "Particle: FIREWORK x20", "5 COMMAND_BLOCK x1 \"Console Command (100%)\"", "Console: say hi %player%", "Name: Shiny |",
                "\"PickMode: ALL\"", "\"PickCount: 2\"", "Motion: Halo | Theme: Ice", "\"Allow Duplicates: true\"", "\"Tier: 2\""}) {
            assertTrue(view.contains(line), line + "\n" + view);
        }
        // The diamond stack was shift-clicked into the nested container after slot 2 opened it, so
        // it shows there.
        assertTrue(text("click Alex 2", "view Alex").contains("\"Nested Container\" 54 slots\n[view Alex] 0 DIAMOND x5"));
    }

    @Test
    void pagingDropDeleteAndCloseWithoutSaving() {
        // Shift-right on slot 44 moves to a later page, where the emerald is placed in slot 0.
        // Shift-left on the same slot returns to page 1.
        run("join Alex", "op Alex", "give Alex DIAMOND", "give Alex EMERALD", "Alex: /crate create ed", "Alex: /crate edit ed",
                "click Alex 81 shift_left", "click Alex 82", "click Alex 44 shift_right", "click Alex 0", "click Alex 82");
        String page2 = text("view Alex");
        assertTrue(page2.contains("[view Alex] 0 EMERALD x1") && page2.contains("Page: 2/4"), page2);
        String page1 = text("click Alex 44 shift_left", "view Alex");
        assertTrue(page1.contains("[view Alex] 0 DIAMOND x1") && !page1.contains("EMERALD x1"), page1);
        // A drop click on an entry removes it, and slot 53 saves the crate with only the emerald.
        assertTrue(text("click Alex 0 drop", "click Alex 53").contains("Entry removed."));

        // Closing drops the edits: the saved crate keeps only the emerald.
        String out = text("Alex: /crate edit ed", "click Alex 81 shift_left", "click Alex 0 drop", "click Alex 52", "Alex: /crate edit ed", "view Alex");
        assertTrue(out.contains("Editor closed without saving."), out);
        assertTrue(out.contains("[view Alex] 0 EMERALD x1") && !out.contains("DIAMOND"), out);
    }

    @Test
    void aCooldownSetInTheAccessSettingsSurvivesTheEditorSave() {
        // Slot 23 opens the cooldown rules, where slot 38 and the chat "2h" set the base cooldown.
        // Slot 26 returns to the editor before slot 53 saves.
        run("join Alex", "op Alex", "give Alex DIAMOND", "Alex: /crate create ed", "Alex: /crate edit ed", "click Alex 81 shift_left",
                "click Alex 44", "click Alex 23", "click Alex 38", "chat Alex 2h", "tick 3", "click Alex 36", "tick", "click Alex 26", "tick");
        assertTrue(text("click Alex 53").contains("Crate ed saved."));
        run("Alex: /crate open ed", "close Alex");
        boolean received = false;
        // The loop ticks until the reward message appears, with at most 1000 ticks, because the
        // open was closed at once.
        for (int i = 0; i < 1000 && !received; i++) received = text("tick").contains("You received 1 reward from ed.");
        assertTrue(received);
        // The clock may tick a second between the open and this check.
        assertTrue(text("Alex: /crate open ed").matches("(?s).*You can open ed again in (2h|1h 59m 59s)\\..*"));
        assertFalse(text("view Alex").contains("Opening"));
    }
}
