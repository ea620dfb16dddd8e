/*
 * Drives a chat prompt opened from the kit settings menu. Once the prompt is open, the player's
 * next chat line is taken as the answer, kept out of public chat and parsed as a time, after which
 * the settings menu reopens showing it. "cancel" ends the prompt, an unparsable answer leaves it
 * open, and chat from players with no prompt is delivered as usual.
 */
package com.priveza.kits.prompts;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import org.junit.jupiter.api.Test;

/** Chat prompts, through the kit settings' cooldown prompt. */
class ChatPromptTest extends PluginTestBase {

    private void openCooldownPrompt() {
        // Slot 51 of the kit editor opens the settings menu, and slot 20 there is the cooldown
        // item, which closes the inventory and waits for chat.
        run("Alex: /kit edit pool", "click Alex 51", "click Alex 20");
    }

    @Test
    void answerIsTakenFromChatUnseenByOthersAndCancelBringsTheEditorBack() {
        run("kit create pool container", "join Alex", "op Alex", "join Bob");
        openCooldownPrompt();
        assertTrue(text("view Alex").contains("no open inventory"));

        String answered = text("chat Alex 5m", "tick", "view Alex");
        assertFalse(answered.contains("<Alex> 5m"));
        assertTrue(answered.contains("[Alex] [Kits] Cooldown set: 5m."));
        assertTrue(answered.contains("20 CLOCK x1 \"Cooldown\" lore: Current: 5m"));

        // The same item opens a second prompt on the now-updated cooldown.
        run("click Alex 20");
        String cancelled = text("chat Alex cancel", "tick", "view Alex");
        assertFalse(cancelled.contains("<Alex> cancel"));
        assertTrue(cancelled.contains("[Alex] [Kits] Cancelled."));
        assertTrue(cancelled.contains("[view Alex] \"Kit Settings pool\""));
        // Cancelling keeps the earlier answer, 5m.
        assertTrue(cancelled.contains("Current: 5m"));

        // Once the prompt has ended, Bob receives Alex's ordinary line.
        assertTrue(text("chat Alex hello").contains("[Bob] <Alex> hello"));
    }

    @Test
    void unparsableAnswerKeepsThePromptOpenForTheNextLine() {
        run("kit create pool container", "join Alex", "op Alex");
        openCooldownPrompt();
        String bad = text("chat Alex soon", "tick", "view Alex");
        assertTrue(bad.contains("Invalid time."));
        // The inventory stays closed because the prompt is still waiting; the next line, 1h, is
        // then accepted.
        assertTrue(bad.contains("no open inventory"));
        assertTrue(text("chat Alex 1h", "tick", "view Alex").contains("Current: 1h"));
    }
}
