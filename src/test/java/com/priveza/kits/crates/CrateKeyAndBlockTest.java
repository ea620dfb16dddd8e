/*
 * Exercises crate keys and placed crate blocks by scripting player and console steps with run and
 * text, then checking chat, inventory, entity and block output. requireKeys opens the
 * tier1_example editor as an op, enters the access settings at slot 44 and clicks slot 10, which
 * the access settings tests show turns Key Required on. placeBlockForBob gives Bob a crate block
 * and places it at 5 64 5, so every right-click or break at that spot needs it first. Settings
 * changed earlier in a test stay on tier1_example for that test's later steps.
 */
package com.priveza.kits.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.priveza.kits.PluginTestBase;

/** Jobs 6 and 7 of the crate jobs: keys from /crate givekey and crate blocks from /crate giveblock. */
class CrateKeyAndBlockTest extends PluginTestBase {

    /** Lets a reveal finish, so the next open starts clean. */
    private static final String[] CLOSE_AND_REVEAL = {"close Bob", "tick 200"};

    /**
     * Extra clicks passed in run while the access menu is still open. The closing steps (close,
     * tick, close) are the same sequence the access settings tests use before keys are given.
     */
    private void requireKeys(String... moreAccessClicks) {
        run("join Admin", "op Admin", "Admin: /crate edit tier1_example", "click Admin 44", "click Admin 10");
        run(moreAccessClicks);
        run("close Admin", "tick", "close Admin");
    }

    /**
     * The count 1 is the number of blocks and uses is the last giveblock argument, such as
     * "unlimited" or "3". The wildcard use permission means a refused open here comes from keys,
     * ownership or cooldown, not from missing permission.
     */
    private void placeBlockForBob(String uses) {
        run("join Bob", "perm Bob priveza.crates.use.*", "crate giveblock Bob tier1_example 1 " + uses, "place Bob 5 64 5");
    }

    @Test
    void keyFromGivekeyOpensKeyRequiredBlockAndIsTaken() {
        requireKeys();
        placeBlockForBob("unlimited");
        String withoutKey = text("rightclick Bob 5 64 5", "view Bob");
        assertTrue(withoutKey.contains("[Bob] [Kits] You need a key to open tier1_example."), withoutKey);
        assertTrue(withoutKey.contains("no open inventory"), withoutKey);

        // givekey with no count gives one key. No TRIPWIRE_HOOK is left after the open, so the
        // default consume setting takes the key.
        String withKey = text("crate givekey Bob tier1_example", "rightclick Bob 5 64 5", "view Bob", "inv Bob");
        assertTrue(withKey.contains("Gave 1 tier1_example key(s) to Bob."), withKey);
        assertTrue(withKey.contains("[Bob] [Kits] Used one key for tier1_example."), withKey);
        assertTrue(withKey.contains("\"Opening Tier 1 Crate"), withKey);
        assertFalse(withKey.contains("TRIPWIRE_HOOK"), withKey);
    }

    @Test
    void keyRulesForHandInventoryConsumeAdminsAndFailedOpens() {
        // Slot 23 opens the cooldown rules, and slot 38 with the chat "1h" sets the base cooldown,
        // so a second open by Bob fails on the cooldown.
        requireKeys("click Admin 23", "click Admin 38", "chat Admin 1h", "tick 2", "close Admin", "tick");
        placeBlockForBob("unlimited");
        // Key anywhere is off: a key outside the hand does not count.
        String inPack = text("crate givekey Bob tier1_example 2", "hold Bob 1", "rightclick Bob 5 64 5");
        assertTrue(inPack.contains("You need a key to open tier1_example."), inPack);

        // A failed open (the crate's cooldown) does not take the key.
        run("hold Bob 0", "rightclick Bob 5 64 5");
        run(CLOSE_AND_REVEAL);
        String cooling = text("rightclick Bob 5 64 5", "inv Bob");
        // Either form is accepted because a second may pass between the open and this check.
        assertTrue(cooling.matches("(?s).*You can open Tier 1 Crate again in (1h|59m 59s)\\..*"), cooling);
        assertTrue(cooling.contains("0 TRIPWIRE_HOOK x1 \"Crate Key tier1_example\""), cooling);

        // Admins bypass keys by default; with the bypass off they need one too, here found anywhere and kept.
        String admin = text("rightclick Admin 5 64 5", "view Admin");
        assertTrue(admin.contains("\"Opening Tier 1 Crate"), admin);
        // In the access menu, slot 17 turns Admin Bypass Keys off, slot 18 switches Key Anywhere
        // to Inventory and slot 11 turns Consume Key off, matching the lore the access settings
        // test reads.
        run("close Admin", "tick 200", "Admin: /crate edit tier1_example", "click Admin 44", "click Admin 17",
                "click Admin 18", "click Admin 11", "close Admin", "tick", "close Admin");
        // The first click fails without a key. The key is then given and the hand moved to slot 8,
        // which is away from the key, so the second open finds the key elsewhere in the inventory.
        String anywhere = text("rightclick Admin 5 64 5", "crate givekey Admin tier1_example",
                "hold Admin 8", "rightclick Admin 5 64 5", "view Admin", "inv Admin");
        assertTrue(anywhere.contains("[Admin] [Kits] You need a key to open tier1_example."), anywhere);
        assertTrue(anywhere.contains("\"Opening Tier 1 Crate"), anywhere);
        assertTrue(anywhere.contains("TRIPWIRE_HOOK x1 \"Crate Key tier1_example\""), anywhere);
        assertFalse(anywhere.contains("Used one key"), anywhere);
    }

    /** Issue 5 and job 7: placing registers the block with a uses hologram; uses count down to its removal. */
    @Test
    void crateBlockCountsDownAndIsRemovedWithDepleteAnimationAtZero() {
        placeBlockForBob("3");
        String placed = text("entities");
        // 5.50 is the block centre, and 65.35 puts the stand 1.35 above the block's top face at
        // 65. The name shows the remaining uses.
        assertTrue(placed.contains("ArmorStand 5.50 65.35 5.50 \"3\""), placed);
        assertTrue(server.run("tick 10").stream().anyMatch(l -> l.contains("particle END_ROD") && l.contains(" 64.")),
                "ambient particles around the block");

        String first = text("rightclick Bob 5 64 5", "view Bob", "entities");
        assertTrue(first.contains("\"Opening Tier 1 Crate"), first);
        assertTrue(first.contains("ArmorStand 5.50 65.35 5.50 \"2\""), first);
        run(CLOSE_AND_REVEAL);
        run("rightclick Bob 5 64 5");
        run(CLOSE_AND_REVEAL);
        String last = text("rightclick Bob 5 64 5", "entities");
        // At zero the block becomes AIR, its record leaves the block store and a BlockDisplay at
        // the block corner plays the deplete effect. The display is gone once the reveal has had
        // 200 ticks.
        assertTrue(last.contains("BlockDisplay 5.00 64.00 5.00 ENDER_CHEST"), last);
        assertFalse(last.contains("ArmorStand"), last);
        assertEquals(Material.AIR, server.world().getBlockAt(5, 64, 5).getType());
        assertTrue(plugin.crateManager().blockStore().snapshot().isEmpty());
        run(CLOSE_AND_REVEAL);
        assertEquals("[entities] none", text("entities"));
        assertTrue(server.run("tick 10").stream().noneMatch(l -> l.contains("particle")), "no ambient particles left");
    }

    @Test
    void crateBlockProtectionOwnershipAndDepleteEffectNone() {
        // Cat can open crates but owns no block, which tests the owner rule.
        run("join Admin", "op Admin", "join Cat", "perm Cat priveza.crates.use.*");
        placeBlockForBob("1");
        // Uses 0 gives an unlimited block, and the feedback says so.
        assertTrue(text("crate giveblock Bob tier1_example 1 0").contains("(uses: unlimited) to Bob"));
        run("place Bob 6 64 5");
        String others = text("break Cat 5 64 5", "rightclick Cat 5 64 5", "break Bob 6 64 5");
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // messages: two messages give three pieces.
        assertEquals(2, others.split("This crate block is protected.", -1).length - 1, others);
        assertTrue(others.contains("[Cat] [Kits] Only the owner can use this crate block."), others);
        assertEquals(Material.ENDER_CHEST, server.world().getBlockAt(6, 64, 5).getType());

        String allowed = text("break Bob 5 64 5", "break Admin 6 64 5");
        assertTrue(allowed.contains("[Bob] [Kits] Crate block tier1_example removed."), allowed);
        assertTrue(allowed.contains("[Admin] [Kits] Crate block tier1_example removed."), allowed);
        assertTrue(plugin.crateManager().blockStore().snapshot().isEmpty());

        // With the deplete effect None a used-up block leaves no display behind.
        run("Admin: /crate edit tier1_example", "click Admin 44", "click Admin 19", "click Admin 10", "tick",
                "close Admin", "tick", "close Admin", "crate giveblock Bob tier1_example 1 1", "place Bob 7 64 5");
        // A one-use block is used up by its first open, so the block turns to AIR with no
        // BlockDisplay left.
        String used = text("rightclick Bob 7 64 5", "view Bob", "entities");
        assertTrue(used.contains("\"Opening Tier 1 Crate"), used);
        assertFalse(used.contains("BlockDisplay"), used);
        assertEquals(Material.AIR, server.world().getBlockAt(7, 64, 5).getType());
    }
}
