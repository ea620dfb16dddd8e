/*
 * Drives the crate access settings menu reached from editor slot 44 with click, hold and chat
 * steps. It checks the confirmation messages, the lore of the menu items and the effects on given
 * keys, given and placed blocks, holograms, the cooldown and what a restart keeps. The menu shows
 * key required at slot 10, consume key at 11, key item from the hand at 12, block item from the
 * hand at 14, default uses at 16, admin bypass at 17, key anywhere at 18, preview at 22 and
 * cooldown rules at 23. Slot 21 takes hologram text typed in chat.
 */
package com.priveza.kits.gui.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.PluginTestBase;
import com.priveza.kits.crates.CrateDefinition;
import com.priveza.kits.crates.RevealStyle;
import com.priveza.kits.crates.RevealTheme;

import standin.StandInServer;

/** Job 4 of the crate jobs: the access settings behind crate editor slot 44. */
class CrateAccessSettingsTest extends PluginTestBase {

    private static final String OPEN_ACCESS_SETTINGS = "Admin: /crate edit tier1_example";

    @Test
    void accessSettingsFromTheEditorTakeEffect() {
        // The sword lands in slot 0 and the barrel in slot 1, so slot 12 takes the held sword as
        // the key. After "hold Admin 1", slot 14 takes the barrel as the block.
        run("join Admin", "op Admin", "join Bob", "give Admin DIAMOND_SWORD", "give Admin BARREL",
                OPEN_ACCESS_SETTINGS, "click Admin 44");
        // Slot 19 then 21 picks Rift as the deplete effect. Slot 21 then chat sets the hologram
        // text with uses placeholders. Slots 23 and 38 with "1h" set the base cooldown. Ticks let
        // chat prompts finish.
        String set = text("click Admin 10", "click Admin 11", "click Admin 12", "hold Admin 1", "click Admin 14",
                "click Admin 16", "click Admin 16", "click Admin 17", "click Admin 18", "click Admin 22",
                "click Admin 19", "click Admin 21", "tick",
                "click Admin 21", "chat Admin %uses% of %uses_total%", "tick 2",
                "click Admin 23", "click Admin 38", "chat Admin 1h", "tick 2", "click Admin 36", "tick");
        assertTrue(set.contains("Key required for tier1_example: true"), set);
        assertTrue(set.contains("Consume key for tier1_example: false"), set);
        assertTrue(set.contains("Key item for tier1_example set from your hand."), set);
        assertTrue(set.contains("Block item for tier1_example set from your hand."), set);
        assertTrue(set.contains("Default uses for tier1_example: 5"), set);
        assertTrue(set.contains("Deplete effect for tier1_example: rift"), set);
        assertTrue(set.contains("Base cooldown updated: 1h."), set);

        String view = text("view Admin");
        assertTrue(view.contains("10 LIME_DYE x1 \"Key Required\" lore: Current: Enabled"), view);
        assertTrue(view.contains("11 CHEST x1 \"Consume Key\" lore: Current: Disabled"), view);
        assertTrue(view.contains("4 DIAMOND_SWORD x1 \"Key Item Override\""), view);
        assertTrue(view.contains("6 BARREL x1 \"Crate Block Item Override\""), view);
        assertTrue(view.contains("17 GRAY_DYE x1 \"Admin Bypass Keys\" lore: Current: Disabled"), view);
        assertTrue(view.contains("18 CHEST x1 \"Key Anywhere\" lore: Current: Inventory"), view);
        assertTrue(view.contains("\"Deplete Effect\" lore: Current: RIFT"), view);
        assertTrue(view.contains("22 LIME_DYE x1 \"Preview Enabled\" lore: Current: Enabled"), view);
        assertTrue(view.contains("23 CLOCK x1 \"Cooldown Rules\" lore: Base: 1h | Overrides: 0"), view);

        // The key and block items come from the hand, the uses from the default, the hologram from the text.
        String given = text("close Admin", "tick", "close Admin", "crate givekey Bob tier1_example",
                "crate giveblock Bob tier1_example", "inv Bob", "hold Bob 1", "place Bob 5 64 5", "entities");
        assertTrue(given.contains("(uses: 5) to Bob"), given);
        assertTrue(given.contains("0 DIAMOND_SWORD x1"), given);
        assertTrue(given.contains("1 BARREL x1 \"Crate Block tier1_example\""), given);
        assertTrue(given.contains("ArmorStand 5.50 65.35 5.50 \"5 of 5\""), given);
        // 1h is stored as 3600 seconds.
        assertEquals(3600, plugin.crateManager().getCrate("tier1_example").cooldownSeconds());
    }

    @Test
    void accessSettingsRefuseWrongHandItemsAndResetToDefaults() {
        run("join Admin", "op Admin", "join Bob", "give Admin DIAMOND_SWORD", "hold Admin 1", OPEN_ACCESS_SETTINGS,
                "click Admin 44");
        // Slot 1 is empty, so slots 12 and 14 are refused. Holding the sword in slot 0 then fails
        // because a sword is not a placeable block.
        String refused = text("click Admin 12", "click Admin 14", "hold Admin 0", "click Admin 14");
        assertTrue(refused.contains("Hold the item to use as the key for tier1_example."), refused);
        assertTrue(refused.contains("Hold the block to use for tier1_example."), refused);
        assertTrue(refused.contains("must be a placeable block"), refused);

        // Unlimited steps backwards to 25; the key item is set, then cleared back to the config's hook.
        String reset = text("click Admin 16 shift_left", "click Admin 12", "click Admin 13",
                "click Admin 21", "chat Admin big %uses%", "tick 2", "click Admin 21", "chat Admin none", "tick 2",
                "click Admin 20", "close Admin", "tick", "close Admin",
                "crate givekey Bob tier1_example", "crate giveblock Bob tier1_example", "inv Bob");
        assertTrue(reset.contains("Default uses for tier1_example: 25"), reset);
        assertTrue(reset.contains("Key item for tier1_example reset to the default."), reset);
        assertTrue(reset.contains("Hologram text for tier1_example reset to the default."), reset);
        assertTrue(reset.contains("Hologram for tier1_example: false"), reset);
        assertTrue(reset.contains("0 TRIPWIRE_HOOK x1 \"Crate Key tier1_example\""), reset);
        // With no override the block is an ENDER_CHEST whose lore carries the 25 uses.
        assertTrue(reset.contains("1 ENDER_CHEST x1 \"Crate Block tier1_example\" lore: Crate: tier1_example | Uses: 25"), reset);

        // With the hologram off a counted block shows none.
        String placed = text("hold Bob 1", "place Bob 5 64 5", "entities");
        assertTrue(placed.contains("placed (25 uses)"), placed);
        assertFalse(placed.contains("ArmorStand"), placed);
    }

    /** Issue 5: a crate's access settings and reveal effect survive a restart. */
    @Test
    void accessSettingsAndRevealEffectSurviveARestart() {
        run("join Admin", "op Admin", OPEN_ACCESS_SETTINGS);
        // Double Orbit with Gold sits on page 7 of the reveal effect picker, slot 31.
        String picked = text("click Admin 47", "click Admin 53", "click Admin 53", "click Admin 53", "click Admin 53",
                "click Admin 53", "click Admin 53", "click Admin 31", "tick", "click Admin 44",
                "click Admin 10", "click Admin 16", "click Admin 22", "click Admin 26", "tick", "click Admin 53");
        assertTrue(picked.contains("Reveal effect: Double Orbit • Gold"), picked);
        assertTrue(picked.contains("Crate tier1_example saved."), picked);

        server.stop();
        // A new server is started on the same data folder, and the fields are reassigned so the
        // rest of the test reads the restarted plugin.
        server = StandInServer.start(dir, getClass().getClassLoader());
        plugin = (KitsCratesPlusPlugin) server.plugin();
        CrateDefinition crate = plugin.crateManager().getCrate("tier1_example");
        assertEquals(RevealStyle.DOUBLE_ORBIT, crate.revealStyle());
        assertEquals(RevealTheme.GOLD, crate.revealTheme());
        String view = text("join Admin", "op Admin", OPEN_ACCESS_SETTINGS, "click Admin 44", "view Admin");
        assertTrue(view.contains("\"Key Required\" lore: Current: Enabled"), view);
        assertTrue(view.contains("\"Default Uses\" lore: Current: 1"), view);
        assertTrue(view.contains("\"Preview Enabled\" lore: Current: Enabled"), view);
    }
}
