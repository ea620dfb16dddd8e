package com.priveza.kits.gui.kits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import org.junit.jupiter.api.Test;

class KitInventoryEditorGuiTest extends PluginTestBase {

    /** Alex (op) makes kit k1 from a sword in hotbar slot 0 and bread in 1, then holds an apple (2) and a helmet (3). */
    private void editNewKit() {
        run("join Alex", "op Alex", "give Alex DIAMOND_SWORD 1", "give Alex BREAD 5", "Alex: /kit create k1 inventory",
            "give Alex APPLE 3", "give Alex IRON_HELMET 1", "Alex: /kit edit k1");
    }

    @Test
    void editorPlacesShiftsChancesSwapsNestsDeletesAndSaves() {
        editNewKit();
        // Raw 81-84 are the hotbar slots 0-3 below the 54-slot editor.
        run("click Alex 84", "click Alex 36", "click Alex 84", "click Alex 83 shift_left",
            "click Alex 1 shift_left", "click Alex 0 right", "click Alex 10", "click Alex 26", "tick",
            "click Alex 0 middle", "click Alex 2 middle",
            "click Alex 52", "click Alex 3", "click Alex 81 shift_left", "click Alex 45", "click Alex 53", "tick",
            "click Alex 1 drop");
        String saved = text("click Alex 53");
        assertTrue(saved.contains("Kit k1 saved."), saved);

        String view = text("Alex: /kit edit k1", "view Alex");
        assertTrue(view.contains("0 APPLE x3 lore: Chance: 100%"), view);
        assertTrue(view.contains("2 DIAMOND_SWORD x1 lore: Chance: 90%"), view);
        assertTrue(view.contains("3 BARREL x1 \"Container Token (Click)\" lore: PickMode: ALL"), view);
        assertTrue(view.contains("36 IRON_HELMET x1"), view);
        assertFalse(view.contains("BREAD"), view);
        assertTrue(text("click Alex 3", "view Alex").contains("0 DIAMOND_SWORD x1"));

        // Close throws away what was changed since the last Save.
        run("click Alex 53", "tick");
        assertTrue(text("click Alex 0 drop", "click Alex 45").contains("Editor closed without saving."));
        assertTrue(text("Alex: /kit edit k1", "view Alex").contains("0 APPLE x3"));
    }

    @Test
    void chanceStepsStayInRangeAndArmourSlotsFallBackToTheirPlaceholders() {
        editNewKit();
        run("click Alex 0 shift_right", "click Alex 1 right", "click Alex 18", "click Alex 11", "click Alex 26", "tick",
            "click Alex 1 shift_left");
        // The helmet goes on, is replaced by a container token chosen with middle-click, then deleted with Q.
        run("click Alex 84", "click Alex 36", "click Alex 84", "click Alex 36 middle", "click Alex 52");
        String token = text("view Alex");
        assertTrue(token.contains("36 BARREL x1 \"Container Token (Click)\""), token);
        run("click Alex 36 drop");

        String view = text("view Alex");
        assertTrue(view.contains("0 DIAMOND_SWORD x1 lore: Chance: 100%"), view);
        assertTrue(view.contains("1 BREAD x5 lore: Chance: 0%"), view);
        assertTrue(view.contains("36 GRAY_STAINED_GLASS_PANE x1 \"Helmet Slot\""), view);
    }
}
