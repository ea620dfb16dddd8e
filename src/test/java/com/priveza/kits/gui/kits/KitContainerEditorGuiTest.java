/*
 * Scripts an op through the container kit editor: items are shift-clicked in from the hotbar,
 * effects are added through the Add Effect type menu and answered in pickers or in chat, a nested
 * container gets its own page, and Save stores the kit. Reopening the kit then shows what was
 * stored. A second test checks that cancelling a newly added effect removes it, while cancelling
 * an edit of an existing effect keeps the old value.
 */
package com.priveza.kits.gui.kits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import org.junit.jupiter.api.Test;

class KitContainerEditorGuiTest extends PluginTestBase {

    @Test
    void editorBuildsEntriesEffectsAndNestedContainerOverPages() {
        // Raw slot 81 is the first hotbar slot under the editor, so the shift-left-click moves the
        // two emeralds into the kit.
        run("join Alex", "op Alex", "give Alex EMERALD 2", "Alex: /kit create pool container", "Alex: /kit edit pool",
            "click Alex 81 shift_left", "click Alex 47", "click Alex 48", "click Alex 45");
        // Add Effect (50), then the type menu: 12 console command, 14 sound, 16 particle.
        run("click Alex 50", "click Alex 14", "tick", "click Alex 2", "click Alex 52", "tick",
            "click Alex 50", "click Alex 16", "tick", "click Alex 46", "click Alex 0", "click Alex 52", "tick",
            "click Alex 50", "click Alex 16", "tick", "click Alex 3", "click Alex 52", "tick",
            "click Alex 50", "click Alex 12", "tick", "chat Alex /say hi %player%", "tick 2");
        // A nested container with the emerald; the second page gets one more emerald.
        run("click Alex 49", "click Alex 5", "click Alex 81 shift_left", "click Alex 53", "tick");
        assertTrue(text("click Alex 44", "view Alex").contains("\"Page: 2/4\""));
        // The emerald is picked up from the hotbar onto the cursor, placed in slot 0 of the
        // current page, and the cursor is then clicked back onto the hotbar.
        run("click Alex 81", "click Alex 0", "click Alex 81");
        // Slot 53 saves the kit.
        assertTrue(text("click Alex 53").contains("Kit pool saved."));

        String view = text("Alex: /kit edit pool", "view Alex");
        assertTrue(view.contains("0 EMERALD x2"), view);
        assertTrue(view.contains("Sound: ENTITY_PLAYER_LEVELUP (1.0, 1.0)"), view);
        assertTrue(view.contains("Preset: SPIRAL x20 (40 ticks)"), view);
        assertTrue(view.contains("Particle: FLAME x20"), view);
        assertTrue(view.contains("Console: say hi %player%"), view);
        // The nested container is stored at slot 5 with a 100% chance.
        assertTrue(view.contains("5 BARREL x1 \"Container (100%)\""), view);
        assertTrue(view.contains("6 EMERALD x2"), view);
        assertTrue(view.contains("\"PickMode: ALL\"") && view.contains("\"PickCount: 2\"")
            && view.contains("\"Allow Duplicates: true\""), view);
        // Clicking the container opens its own contents, with the emerald in slot 0.
        assertTrue(text("click Alex 5", "view Alex").contains("0 EMERALD x2"));
    }

    @Test
    void cancellingANewEffectRemovesItWhileCancellingAnEditKeepsTheOldOne() {
        run("join Alex", "op Alex", "Alex: /kit edit effects_example");
        // A new sound cancelled in the picker, a new console command cancelled after a blank answer.
        run("click Alex 50", "click Alex 14", "tick", "click Alex 53", "tick");
        String command = text("click Alex 50", "click Alex 12", "tick", "chat Alex /", "tick", "chat Alex cancel", "tick 2");
        assertTrue(command.contains("The command cannot be empty."), command);
        String view = text("view Alex");
        // An empty slot 5 shows that neither of the cancelled new effects was kept.
        assertFalse(view.contains("\n[view Alex] 5 "), view);
        // Slot 1 plays ENTITY_PLAYER_LEVELUP; another sound is picked, then the picker is cancelled.
        run("click Alex 1", "click Alex 10", "click Alex 53", "tick");
        assertTrue(text("view Alex").contains("Sound: ENTITY_PLAYER_LEVELUP (1.0, 1.0)"));
    }
}
