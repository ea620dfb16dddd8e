/*
 * Checks the first-join kit through its three config keys. Once the switch is on, a first join
 * grants the kit when delayTicks have passed. A quit before then, a later join, or the switch left
 * unset all grant nothing.
 */
package com.priveza.kits.kits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import org.junit.jupiter.api.Test;

class FirstJoinKitTest extends PluginTestBase {

    @Test
    void firstJoinGetsTheKitAfterTheDelayAndASecondJoinNothing() {
        plugin.getConfig().set("firstJoinKit.enabled", true);
        // The id is given in mixed case, yet the message names effects_example, so the kit is
        // found without regard to case.
        plugin.getConfig().set("firstJoinKit.kitId", "Effects_Example");
        plugin.getConfig().set("firstJoinKit.delayTicks", 40);

        // After 39 of the 40 ticks the rockets are still absent; the single tick on the next line
        // completes the delay.
        assertFalse(text("join Eve", "tick 39", "inv Eve").contains("FIREWORK_ROCKET"));
        String given = text("tick", "inv Eve");
        assertTrue(given.contains("[Eve] [Kits] You received kit effects_example."));
        assertTrue(given.contains("[inv Eve] 0 FIREWORK_ROCKET x3"));

        String again = text("quit Eve", "join Eve", "tick 100", "inv Eve");
        assertFalse(again.contains("You received"));
        assertTrue(again.contains("[inv Eve] 0 FIREWORK_ROCKET x3"));
    }

    @Test
    void playerWhoLeavesDuringTheDelayGetsNothingAndTheSwitchTurnsItOff() {
        plugin.getConfig().set("firstJoinKit.kitId", "effects_example");
        assertFalse(text("join Ann", "tick 40").contains("You received"));

        plugin.getConfig().set("firstJoinKit.enabled", true);
        assertFalse(text("join Bob", "quit Bob", "tick 40", "join Bob", "tick 40").contains("You received"));
    }
}
