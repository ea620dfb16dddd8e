/*
 * Checks the bundled resources by restarting the plug-in on the same folder. One test wipes the
 * plugins folder so that the start copies every resource. Another deletes two examples and edits
 * messages before restarting, then checks what the start restores. The other tests drive the
 * example kits and crates with console lines and look for their printed results. restart()
 * replaces both server and plugin, so the base class's stopServer stops the newest instance.
 */
package com.priveza.kits;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * The bundled resources: what the first start copies out, what later starts keep, and that each
 * example kit and crate does what its name says.
 */
class ResourcesAndExamplesTest extends PluginTestBase {

    /**
     * These are the paths the first start must create under the plug-in folder; kits/ holds four
     * examples and crates/ three.
     */
    private static final List<String> RESOURCES = List.of("config.yml", "messages.yml", "theme-packs.yml",
            "data/kit-menu.yml", "kits/mega_example.yml", "kits/command_example.yml", "kits/effects_example.yml",
            "kits/container_example.yml", "crates/tier1_example.yml", "crates/tier3_example.yml",
            "crates/tier6_example.yml");

    private File data(String path) {
        return new File(dir, "plugins/KitsCratesPlus/" + path);
    }

    /** Stops the plug-in and starts it again on the same folder; returns what the start printed. */
    private List<String> restart() {
        // The old instance is stopped before a new one starts on the same folder. Reassigning the
        // fields makes later run and text calls, and the after-each stop, use the new instance.
        server.stop();
        server = StandInServer.start(dir, getClass().getClassLoader());
        plugin = (KitsCratesPlusPlugin) server.plugin();
        // output() returns what was printed since startup, which here is the start's own log.
        return server.output();
    }

    @Test
    void firstStartCopiesEveryResourceAndLoadsTheExamplesWithoutWarning() throws IOException {
        server.stop();
        // Reverse order lists children before their parent directories, so each directory is
        // already empty when File.delete reaches it.
        try (Stream<java.nio.file.Path> files = Files.walk(new File(dir, "plugins").toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        List<String> start = restart();

        for (String path : RESOURCES) assertTrue(data(path).isFile(), path);
        // The four kit files and three crate files in RESOURCES give these counts.
        assertTrue(start.contains("[log] INFO: [KitsCratesPlus] Loaded 4 kit(s)."), String.join("\n", start));
        // Only the prefix is matched, so text after the count does not matter.
        assertTrue(start.stream().anyMatch(l -> l.startsWith("[log] INFO: [KitsCratesPlus] Loaded 3 crate(s).")));
        assertFalse(start.stream().anyMatch(l -> l.startsWith("[log] WARNING") || l.startsWith("[log] SEVERE")),
                String.join("\n", start));
    }

    @Test
    void laterStartCopiesNoExampleAgainAndMergesNewMessageKeysKeepingEdits() throws IOException {
        assertTrue(data("kits/mega_example.yml").delete());
        assertTrue(data("crates/tier1_example.yml").delete());
        File messagesFile = data("messages.yml");
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(messagesFile);
        // Setting null removes the key, so it can only return if the start merges it back from the
        // bundled messages.
        messages.set("general.noPermission", null);
        messages.set("kit.received", "<green>Edited %id%");
        messages.save(messagesFile);

        String start = String.join("\n", restart());

        assertFalse(data("kits/mega_example.yml").exists());
        assertFalse(data("crates/tier1_example.yml").exists());
        // Each count drops by one, 4 to 3 kits and 3 to 2 crates, because the deleted examples
        // were not copied again.
        assertTrue(start.contains("Loaded 3 kit(s).") && start.contains("Loaded 2 crate(s)."), start);
        messages = YamlConfiguration.loadConfiguration(messagesFile);
        assertTrue(messages.getString("general.noPermission", "").contains("don't have permission"));
        // The edited kit.received text is kept, with %id% filled in as effects_example.
        assertTrue(text("join Alex", "op Alex", "Alex: /kit effects_example").contains("[Alex] [Kits] Edited effects_example"));
    }

    @Test
    void exampleKitsDoWhatTheirNamesSay() {
        // Cid is not op and holds only the use permission of container_example.
        run("join Alex", "op Alex", "join Cid", "perm Cid priveza.kits.use.container_example");

        String mega = text("Alex: /kit mega_example", "inv Alex");
        assertTrue(mega.contains("[inv Alex] 0 DIAMOND_SWORD x1 \"Mega Blade\" lore: Part of the mega example kit."), mega);
        for (String slot : List.of(" 4 DIAMOND_SHOVEL x1", " 14 BREAD x16", "helmet DIAMOND_HELMET", "boots DIAMOND_BOOTS",
                "offhand SHIELD x1")) {
            assertTrue(mega.contains(slot), slot);
        }

        String command = text("Alex: /kit command_example", "inv Alex");
        // The kit's output shows up both on the console, as a crate given to Alex, and for Alex,
        // as the effects kit received.
        assertTrue(command.contains("[console] [Kits] Gave 1 tier1_example crate(s) to Alex."), command);
        assertTrue(command.contains("[Alex] [Kits] You received kit effects_example."), command);

        // server.run is used here because text() drops the particle lines these checks need. tick
        // 40 lets delayed effects play.
        String effects = String.join("\n", server.run("Alex: /kit effects_example", "tick 40"));
        assertTrue(effects.contains("[Alex] sound ENTITY_PLAYER_LEVELUP 1.00 1.00"), effects);
        assertTrue(effects.contains("[Alex] sound BLOCK_AMETHYST_BLOCK_CHIME 1.00 1.20"));
        assertTrue(effects.contains("[world] particle HEART x12"));
        assertTrue(effects.contains("[world] particle FIREWORK x"), "the PRESET:SPIRAL animation");

        // Two picks by chance per claim; the nested container's items show up within a few claims.
        String container = text("Cid: /kit container_example", "Cid: /kit container_example");
        assertTrue(container.contains("[Cid] [Kits] You received kit container_example."), container);
        // The second claim comes right after the first and is refused.
        assertTrue(container.contains("[Cid] [Kits] This kit is on cooldown."), container);
        // Thirty console gives add enough chance rolls for the rarer items to be expected in the
        // inventory.
        for (int i = 0; i < 30; i++) run("kit give Cid container_example");
        String items = text("inv Cid");
        assertTrue(items.contains("IRON_INGOT") && items.contains("GOLD_INGOT"), items);
        // At least one of the rarer items must appear.
        assertTrue(Stream.of("EMERALD", "ENCHANTED_GOLDEN_APPLE", "\"Rare Ingot\"").anyMatch(items::contains), items);
    }

    @Test
    void exampleCratesOfTierOneThreeAndSixOpen() {
        run("join Alex", "op Alex");
        // Each crate gives as many rewards as its tier. The ticks let the opening animation
        // finish, and the tier-6 crate is given longer.
        assertTrue(text("Alex: /crate open tier1_example", "tick 600").contains("You received 1 reward from tier1_example."));
        assertTrue(text("Alex: /crate open tier3_example", "tick 600").contains("You received 3 rewards from tier3_example."));
        assertTrue(text("Alex: /crate open tier6_example", "tick 800").contains("You received 6 rewards from tier6_example."));
    }
}
