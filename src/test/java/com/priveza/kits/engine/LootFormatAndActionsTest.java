/*
 * Round-trips a loot tree through YamlKitRepository save and loadAll and compares the two by
 * LootNode equality. It also checks how malformed entries and over-deep containers in a
 * hand-written kit file are parsed, and runs each LootAction kind through ActionExecutor on a
 * joined player, reading the command, sound and particle lines the server prints.
 */
package com.priveza.kits.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.PluginTestBase;
import com.priveza.kits.actions.ActionExecutor;
import com.priveza.kits.actions.LootAction;
import com.priveza.kits.kits.ContainerKitDefinition;
import com.priveza.kits.kits.YamlKitRepository;
import com.priveza.kits.util.ItemConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Loot trees as YamlLootWriter writes them and YamlLootParser reads them back through the kit
 * repository, and the actions they hold run by ActionExecutor.
 */
class LootFormatAndActionsTest extends PluginTestBase {

    @Test
    void containerKitWrittenAndReadBackGivesTheSameNode() {
        // The name and lore built from the map must survive the write unchanged for the equality
        // at the end to hold.
        ItemStack named = ItemConfig.parse(Map.of("material", "DIAMOND", "amount", 3, "displayName", "<aqua>Gem",
                "lore", List.of("<gray>Shiny", "<gray>Rare")));
        LootNode nested = new LootNode(PickMode.ALL, 1, false, List.of(
                LootEntry.item(12.5, new ItemStack(Material.EMERALD, 4), null),
                LootEntry.action(80.0, LootAction.sound("UI_TOAST_IN", 0.5, 1.5))));
        // The root covers item, container and every action kind, with fractional chances, amount
        // overrides of 5 and null, and duplicates allowed, so each field must be written and read
        // back.
        LootNode root = new LootNode(PickMode.PICK_N, 2, true, List.of(
                LootEntry.item(75.5, named, 5),
                LootEntry.item(100.0, new ItemStack(Material.BREAD), null),
                LootEntry.container(25.0, nested),
                LootEntry.action(100.0, LootAction.consoleCommand("say hi %player%", new ItemStack(Material.PAPER))),
                LootEntry.action(60.0, LootAction.selfCommand("kits", null)),
                LootEntry.action(40.0, LootAction.sound("ENTITY_PLAYER_LEVELUP", 2.0, 0.5)),
                LootEntry.action(30.0, LootAction.particle("HEART", 7, 0.1, 0.2, 0.3, 0.05)),
                LootEntry.action(20.0, LootAction.particle("PRESET:SPIRAL", 60, 0, 0, 0, 40))));
        YamlKitRepository repository = new YamlKitRepository(plugin);
        repository.save(new ContainerKitDefinition("RoundTrip", 0, "kits.roundtrip", root));

        // The kit saved with the name "RoundTrip" is looked up under the key "roundtrip".
        ContainerKitDefinition back = (ContainerKitDefinition) repository.loadAll().get("roundtrip");

        assertEquals(root, back.root());
    }

    @Test
    void badEntriesAreLoggedAndSkippedAndContainersPastTheMaximumDepthDropped() throws IOException {
        // Entries 1 to 3 are invalid. Entry 4 uses a lower-case type, no chance and a string
        // amountOverride. The nested container uses a lower-case pickMode and holds a further
        // container that goes past the depth limit.
        Files.writeString(new File(dir, "plugins/KitsCratesPlus/kits/rough.yml").toPath(), """
                id: rough
                type: container
                containerRoot:
                  pickCount: 2
                  entries:
                    - {type: ITEM, chance: 50, item: {material: NOT_A_MATERIAL}}
                    - {type: RANDOM, chance: 50}
                    - {type: ACTION, action: {type: TELEPORT}}
                    - {type: item, item: {material: APPLE}, amountOverride: "7"}
                    - type: CONTAINER
                      chance: 10
                      container:
                        pickMode: all
                        entries:
                          - {type: CONTAINER, container: {entries: [{type: ITEM, item: GOLD_INGOT}]}}
                          - {type: ITEM, item: IRON_INGOT}
                """);

        LootNode root = ((ContainerKitDefinition) new YamlKitRepository(plugin).loadAll().get("rough")).root();
        List<String> log = server.output().stream().filter(l -> l.startsWith("[log] WARNING")).toList();

        // A missing chance becomes 100, "7" becomes the override 7, a missing pickMode becomes
        // PICK_N, a missing pickCount becomes 1, and the string form "item: IRON_INGOT" is read as
        // a material. The container past the depth limit is dropped.
        assertEquals(new LootNode(PickMode.PICK_N, 2, false, List.of(
                LootEntry.item(100.0, new ItemStack(Material.APPLE), 7),
                LootEntry.container(10.0, new LootNode(PickMode.ALL, 1, false, List.of(
                        LootEntry.item(100.0, new ItemStack(Material.IRON_INGOT), null)))))), root);
        // Warnings number entries from 1, and only the three bad entries are logged. The dropped
        // deep container adds no warning.
        assertEquals(List.of(
                "[log] WARNING: [KitsCratesPlus] Skipping bad loot entry #1 of type ITEM",
                "[log] WARNING: [KitsCratesPlus] Skipping bad loot entry #2 of type RANDOM",
                "[log] WARNING: [KitsCratesPlus] Skipping bad loot entry #3 of type ACTION"), log);
    }

    @Test
    void actionOfEachTypeRunsOnThePlayer() {
        run("join Alex", "op Alex");
        // The console command keeps a leading slash and two placeholders. The unknown sound name
        // is expected to be skipped. The other sound is given in lower case with volume 100. The
        // preset particle uses count 0 with the 6 as its run time in ticks.
        List<LootAction> actions = List.of(
                LootAction.consoleCommand("/kit give %player% %kit%", null),
                LootAction.selfCommand("kits", null),
                LootAction.sound("no_such_sound", 1, 1),
                LootAction.sound("entity_player_levelup", 100, 1.5),
                LootAction.particle("FIREWORKS_SPARK", 9, 0, 0, 0, 0),
                LootAction.particle("preset:ring", 0, 0, 0, 0, 6));

        ActionExecutor.executeAll(server.player("Alex"), actions, Map.of("kit", "mega_example"));
        String ran = String.join("\n", server.run("view Alex"));

        // %kit% came from the map passed to executeAll, and %player% became Alex.
        assertTrue(ran.contains("[console] [Kits] Gave kit mega_example to Alex."), ran);
        assertTrue(ran.contains("[view Alex] \"Kits\""), "the player's own /kits opened the menu");
        // The lower-case sound name resolves, and volume 100 prints as 64.00.
        assertTrue(ran.contains("[Alex] sound ENTITY_PLAYER_LEVELUP 64.00 1.50"), ran);
        // FIREWORKS_SPARK prints as FIREWORK, drawn at Alex's position.
        assertTrue(ran.contains("[world] particle FIREWORK x9 at 0.50 65.00 0.50"), ran);
        // The preset draws a ring of 6 points a tick for its 6 ticks, then stops.
        assertEquals(36, server.run("tick 20").stream().filter(l -> l.contains("particle END_ROD")).count());
        assertFalse(String.join("\n", server.run("tick 5")).contains("particle"));
    }
}
