/*
 * Checks the /kits menu. Which kits a player sees depends on his kit permissions, and a click
 * claims a kit and redraws its entry with a cooldown. An op's shift-right-click with an item on
 * the cursor sets or clears that kit's icon, and the menu pages when there are more kits than
 * slots. The icon test restarts the server over the same data folder to show that the icon is
 * stored on disk.
 */
package com.priveza.kits.gui.kits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.PluginTestBase;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class KitMenuTest extends PluginTestBase {

    @Test
    void menuShowsClaimableKitsClaimsByClickAndRedrawsWithCooldown() {
        // With no kit permission, the menu shows only a placeholder in slot 22.
        assertTrue(text("join Bob", "Bob: /kits", "view Bob").contains("22 BARRIER x1 \"No kits available\""));

        String menu = text("perm Bob priveza.kits.use.mega_example", "Bob: /kits", "view Bob");
        assertTrue(menu.contains("10 CHEST x1 \"mega_example\" lore: READY Click to claim"));
        // A single kit permission lists only that kit.
        assertFalse(menu.contains("container_example"));

        // The claim is followed by a redraw: the same slot now reads COOLDOWN, and the sword is in
        // hotbar slot 0.
        String claimed = text("click Bob 10", "view Bob", "inv Bob");
        assertTrue(claimed.contains("[Bob] [Kits] You received kit mega_example."));
        assertTrue(claimed.contains("10 CHEST x1 \"mega_example\" lore: COOLDOWN Available in"));
        assertTrue(claimed.contains("[inv Bob] 0 DIAMOND_SWORD"));

        String admin = text("join Alex", "op Alex", "Alex: /kits", "view Alex");
        assertTrue(admin.contains("10 CHEST x1 \"command_example\""));
        assertTrue(admin.contains("13 CHEST x1 \"mega_example\""));
    }

    @Test
    void adminSetsIconFromCursorAndItSurvivesReopenAndRestart() {
        run("join Alex", "op Alex", "give Alex DIAMOND 5", "Alex: /kits");
        // Slot 81 lifts the five diamonds onto the cursor. Shift-right-click on slot 13 then sets
        // the icon from them, showing one diamond while the cursor keeps all five.
        String set = text("click Alex 81", "click Alex 13 shift_right", "view Alex");
        assertTrue(set.contains("[Alex] [Kits] Icon for mega_example set."));
        assertTrue(set.contains("13 DIAMOND x1 \"mega_example\""));
        assertTrue(set.contains("cursor DIAMOND x5"));

        assertTrue(text("close Alex", "Alex: /kits", "view Alex").contains("13 DIAMOND x1 \"mega_example\""));

        // A fresh server over the same folder must load the icon again, so the test's plugin field
        // is pointed at the new instance.
        server.stop();
        server = StandInServer.start(dir, getClass().getClassLoader());
        plugin = (KitsCratesPlusPlugin) server.plugin();
        assertTrue(text("join Alex", "op Alex", "Alex: /kits", "view Alex").contains("13 DIAMOND x1 \"mega_example\""));

        // With an empty cursor, the same click clears the icon back to the CHEST.
        String cleared = text("click Alex 13 shift_right", "view Alex");
        assertTrue(cleared.contains("[Alex] [Kits] Icon for mega_example cleared."));
        assertTrue(cleared.contains("13 CHEST x1 \"mega_example\""));
    }

    @Test
    void menuPagesThroughMoreKitsThanItHasSlots() {
        // Twenty-six extra kits, k10 to k35, push the menu to two pages.
        for (int i = 10; i < 36; i++) run("kit create k" + i + " container");
        run("join Alex", "op Alex", "Alex: /kits");
        assertTrue(text("view Alex").contains("46 PAPER x1 \"Page 1/2\""));

        String second = text("click Alex 52", "view Alex");
        assertTrue(second.contains("46 PAPER x1 \"Page 2/2\""));
        assertTrue(second.contains("10 CHEST x1 \"k35\""));
        assertTrue(second.contains("11 CHEST x1 \"mega_example\""));
        assertFalse(second.contains("12 CHEST"));

        // Next on the last page stays on page 2.
        assertTrue(text("click Alex 52", "view Alex").contains("Page 2/2"));
        assertTrue(text("click Alex 45", "view Alex").contains("10 CHEST x1 \"command_example\""));
    }

    @Test
    void wildcardPlayerSeesEveryKitAndHisShiftClickClaimsInsteadOfSettingTheIcon() {
        String menu = text("join Bob", "perm Bob priveza.kits.use.*", "Bob: /kits", "view Bob");
        assertTrue(menu.contains("10 CHEST x1 \"command_example\""));
        assertTrue(menu.contains("13 CHEST x1 \"mega_example\""));
        assertFalse(menu.contains("Shift-right-click"));

        // For a non-op with the wildcard, the diamond on the cursor is ignored and the
        // shift-right-click claims the kit.
        String clicked = text("give Bob DIAMOND", "click Bob 81", "click Bob 13 shift_right", "view Bob");
        assertTrue(clicked.contains("[Bob] [Kits] You received kit mega_example."));
        assertFalse(clicked.contains("Icon for"));
        assertTrue(clicked.contains("13 CHEST x1 \"mega_example\" lore: COOLDOWN"));
    }
}
