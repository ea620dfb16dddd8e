/*
 * Tests opening crates end to end: permission, cooldowns and their overrides, the spin then
 * reveal, delivery of rewards when a player closes the menu, quits or the server stops, the tier
 * entry check, and crate items used from the hand. writeCrate writes a crate YAML into the
 * plugin's crates folder and reloads the crate manager, so a crate it writes only exists after
 * that call. tickUntil advances the server until a step's output contains a wanted text, and count
 * totals a material across a player's inventory. Crate items given by commands show up as CHEST,
 * which lets GIVE_CRATE_ACTION's effect be counted.
 */
package com.priveza.kits.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CrateOpeningTest extends PluginTestBase {

    /**
     * A chance-100 console action that gives the opener one tier1_example crate item each time it
     * runs, with %player% filled with the player's name. It is counted as CHEST.
     */
    private static final String GIVE_CRATE_ACTION = "{type: ACTION, chance: 100, action: {type: COMMAND_CONSOLE, command: \"crate give %player% tier1_example\"}}";

    @Test
    void openingSpinsOntoThePickedRewardThenRevealsItAndGivesIt() {
        run("join Bob", "perm Bob priveza.crates.use.tier1_example", "Bob: /crate open tier1_example");
        Player bob = server.player("Bob");
        Inventory spin = bob.getOpenInventory().getTopInventory();
        // A landed row shows the reward in its centre between rarity panes.
        for (int i = 0; i < 1000 && !spin.getItem(0).getType().name().endsWith("GLASS_PANE"); i++) run("tick");
        assertEquals(spin, bob.getOpenInventory().getTopInventory());
        assertTrue(spin.getItem(8).getType().name().endsWith("GLASS_PANE"));
        // Slot 4 is the centre of the 9-slot row, where the picked reward sits.
        Material landed = spin.getItem(4).getType();

        // The reveal shows the landed item as an ItemDisplay. Once the reward message arrives, the
        // display has been removed.
        assertTrue(tickUntil("entities", "ItemDisplay"));
        assertTrue(text("entities").contains(landed + " x1"));
        assertTrue(tickUntil("tick", "You received 1 reward from tier1_example."));
        assertTrue(count(bob, landed) > 0);
        assertEquals("[entities] none", text("entities"));
    }

    @Test
    void permissionCooldownAndPerPermissionOverrides() throws IOException {
        // Tier 2 gives both item entries on each open, and the action always runs as well, so each
        // open adds one DIAMOND and one CHEST.
        writeCrate("cd", 2, "cooldownSeconds: 3600\ncooldownOverrides:\n  - {permission: vip.fast, cooldownSeconds: 0}\n",
                item("DIAMOND"), item("EMERALD"), GIVE_CRATE_ACTION);
        String out = text("join Bob", "Bob: /crate open cd", "perm Bob priveza.crates.use.*", "Bob: /crate open cd");
        assertTrue(out.contains("You don't have permission to open cd."), out);
        assertTrue(tickUntil("tick", "You received 2 rewards from cd."));

        // Bob's own second open hits the 3600-second cooldown. The console open on the next line
        // opens the crate for him anyway.
        assertTrue(text("Bob: /crate open cd").matches("(?s).*You can open cd again in (1h|59m 59s)\\..*"));
        assertTrue(text("crate open cd Bob", "view Bob").contains("\"Opening cd > Tier 2\""));
        assertTrue(tickUntil("tick", "You received 2 rewards from cd."));
        // The vip.fast override sets the cooldown to 0, so a third open succeeds. Three opens give
        // three diamonds and three crate items.
        run("perm Bob vip.fast", "Bob: /crate open cd");
        assertTrue(tickUntil("tick", "You received 2 rewards from cd."));
        assertEquals(3, count(server.player("Bob"), Material.DIAMOND));
        assertEquals(3, count(server.player("Bob"), Material.CHEST));
    }

    @Test
    void closingTheSpinOrQuittingStillGivesTheRewardsAndRecordsTheCooldown() throws IOException {
        writeCrate("cd", 2, "cooldownSeconds: 3600\n", item("DIAMOND"), item("EMERALD"));
        run("join Bob", "perm Bob priveza.crates.use.cd", "Bob: /crate open cd", "close Bob");
        assertTrue(tickUntil("entities", "ItemDisplay"));
        assertTrue(tickUntil("tick", "You received 2 rewards from cd."));

        // Quitting during the spin, and quitting during the reveal.
        run("join Amy", "perm Amy priveza.crates.use.cd", "Amy: /crate open cd");
        // Quitting during the spin delivers the rewards at once, so the message appears in the
        // quit step's output.
        assertTrue(text("quit Amy").contains("[Amy] [Kits] You received 2 rewards from cd."));
        run("join Carl", "perm Carl priveza.crates.use.cd", "Carl: /crate open cd");
        assertTrue(tickUntil("entities", "ItemDisplay"));
        assertTrue(text("quit Carl").contains("[Carl] [Kits] You received 2 rewards from cd."));
        assertEquals("[entities] none", text("entities"));

        // Each rejoined player is refused on the cooldown, which shows it was recorded even when
        // the menu was closed or the player quit.
        String out = text("join Amy", "join Carl", "Bob: /crate open cd", "Amy: /crate open cd", "Carl: /crate open cd");
        // Three refusals give four pieces, because limit -1 keeps the trailing one.
        assertEquals(3, out.split("again in (1h|59m 59s)", -1).length - 1, out);
        for (String name : new String[] {"Bob", "Amy", "Carl"}) {
            assertEquals(1, count(server.player(name), Material.DIAMOND), name);
            assertEquals(1, count(server.player(name), Material.EMERALD), name);
        }
    }

    @Test
    void stoppingTheServerGivesTheRewardsOfRunningRevealsAndOfARevealASpinReplaces() throws IOException {
        writeCrate("one", 1, "", item("DIAMOND"));
        run("join Amy", "perm Amy priveza.crates.use.one", "Amy: /crate open one", "close Amy",
                "join Bob", "perm Bob priveza.crates.use.one", "Bob: /crate open one", "close Bob");
        assertTrue(tickUntil("entities", "ItemDisplay"));
        // Bob opens again while his first reveal is running. After the stop he holds two diamonds,
        // one for each open, and Amy holds one.
        run("Bob: /crate open one");
        server.stop();
        assertEquals(1, count(server.player("Amy"), Material.DIAMOND));
        assertEquals(2, count(server.player("Bob"), Material.DIAMOND));
    }

    @Test
    void tierCheckRefusesTooFewEntriesAndTierThreeGivesThreeDifferentEntries() throws IOException {
        // Actions and zero-chance entries are no reward entries.
        writeCrate("few", 3, "", item("DIAMOND"), item("EMERALD"), "{type: ITEM, chance: 0, item: {material: GOLD_INGOT}}",
                "{type: ACTION, chance: 100, action: {type: COMMAND_CONSOLE, command: say}}");
        String out = text("join Bob", "perm Bob priveza.crates.use.*", "Bob: /crate open few", "view Bob");
        assertTrue(out.contains("Crate few is tier 3 but has only 2 reward entries."), out);
        assertTrue(out.contains("[view Bob] no open inventory"), out);

        // A container is one entry: it gives one of its items and runs its actions.
        writeCrate("three", 3, "", item("DIAMOND"), item("EMERALD"), "{type: CONTAINER, chance: 100, container: {pickMode: PICK_N, pickCount: 1,"
                + " allowDuplicates: false, entries: [" + item("GOLD_INGOT") + ", " + GIVE_CRATE_ACTION + "]}}");
        Player bob = server.player("Bob");
        // After n opens each of the four materials counts n. That shows each open gave both items,
        // the container's gold and its crate-giving action.
        for (int n = 1; n <= 4; n++) {
            run("Bob: /crate open three");
            assertTrue(tickUntil("tick", "You received 3 rewards from three."));
            for (Material m : new Material[] {Material.DIAMOND, Material.EMERALD, Material.GOLD_INGOT, Material.CHEST}) assertEquals(n, count(bob, m));
        }
    }

    @Test
    void aCrateItemOpensOnRightClickTakesOneAndIsNeverPlaced() {
        // The crate item is given but cannot be used without permission, so both crate items stay.
        String out = text("join Bob", "crate give Bob tier1_example 2", "rightclick Bob");
        assertTrue(out.contains("Gave 2 tier1_example crate(s) to Bob."), out);
        assertTrue(out.contains("You don't have permission to open Tier 1 Crate."), out);
        Player bob = server.player("Bob");
        assertEquals(2, count(bob, Material.CHEST));

        // Placing the crate item opens it instead: the block stays AIR and one crate item is
        // taken.
        out = text("perm Bob priveza.crates.use.tier1_example", "place Bob 3 64 3", "view Bob");
        assertTrue(out.contains("\"Opening Tier 1 Crate > Tier 1\""), out);
        assertEquals(Material.AIR, server.world().getBlockAt(3, 64, 3).getType());
        assertEquals(1, count(bob, Material.CHEST));
        run("close Bob");
        assertTrue(tickUntil("tick", "You received 1 reward from tier1_example."));

        run("rightclick Bob", "close Bob");
        assertEquals(0, count(bob, Material.CHEST));
        assertTrue(tickUntil("tick", "You received 1 reward from tier1_example."));
        // The emptied hand opens nothing.
        run("rightclick Bob");
        // In this server, getOpenInventory returns null when no menu is open.
        assertNull(bob.getOpenInventory());
    }

    /** A crate with a short spin whose entries are YAML flow maps. */
    private void writeCrate(String id, int tier, String extra, String... entries) throws IOException {
        // pickCount is set to the tier with no duplicates, so the root picks tier distinct
        // entries. Each entry is joined with "\n    - " to become a list item at indent 4. For
        // example, item("DIAMOND") and item("EMERALD") give two "    - {...}" lines. The 20-tick
        // animation keeps spins short.
        String yml = "id: " + id + "\ntier: " + tier + "\n" + extra
                + "animation: {durationTicks: 20, cascadeDelayTicks: 0, postWinDelayTicks: 0, ticksPerStep: 1, maxTickDelay: 2}\n"
                + "containerRoot:\n  pickMode: PICK_N\n  pickCount: " + tier + "\n  allowDuplicates: false\n  entries:\n    - "
                + String.join("\n    - ", entries) + "\n";
        // Writing overwrites any crate file with the same id. The reload makes the crate manager
        // read it.
        Files.writeString(new File(plugin.getDataFolder(), "crates/" + id + ".yml").toPath(), yml);
        plugin.crateManager().reload();
    }

    private static String item(String material) {
        return "{type: ITEM, chance: 100, item: {material: " + material + "}}";
    }

    private boolean tickUntil(String line, String wanted) {
        // At most 1000 rounds, then false. For any step other than "tick" one tick is run first.
        // When the step is "tick", running it both ticks and supplies the output to check.
        for (int i = 0; i < 1000; i++) {
            if (!line.equals("tick")) run("tick");
            if (text(line).contains(wanted)) return true;
        }
        return false;
    }

    private static int count(Player player, Material type) {
        // Null slots are skipped and amounts summed, so a missing material gives 0.
        return Arrays.stream(player.getInventory().getContents())
                .filter(i -> i != null && i.getType() == type).mapToInt(ItemStack::getAmount).sum();
    }
}
