/*
 * Drives /kit and kit give against the example kits present at start and against YAML files the
 * tests write into the kits folder. It covers permission and wildcard checks, cooldowns and their
 * permission overrides, and one-time claims that hold across a restart. It also checks where
 * rolled items land (layout slots, armour, off hand), how the loader treats a missing id or a
 * malformed file, and a claim's commands, effects and receive message. A test that needs its own
 * kits writes them and then restarts, because kit files are read when the server starts.
 */
package com.priveza.kits.kits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.priveza.kits.KitsCratesPlusPlugin;
import com.priveza.kits.PluginTestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class KitClaimTest extends PluginTestBase {

    /** Writes kit files into the data folder and restarts the server, which loads them. */
    private void restartWithKits(String... idAndYaml) throws IOException {
        // Arguments come in pairs, an id and then its YAML, so the loop steps by two; an odd count
        // throws ArrayIndexOutOfBoundsException at idAndYaml[i + 1].
        for (int i = 0; i < idAndYaml.length; i += 2) {
            Files.writeString(Path.of(plugin.getDataFolder().getPath(), "kits", idAndYaml[i] + ".yml"), idAndYaml[i + 1]);
        }
        // The old server is stopped before a new one starts on the same dir, so the new start
        // reads the files on disk. With no arguments this is a plain restart, as the one-time test
        // uses.
        server.stop();
        server = StandInServer.start(dir, getClass().getClassLoader());
        // plugin is reassigned because later calls in the test must reach the restarted server's
        // plugin.
        plugin = (KitsCratesPlusPlugin) server.plugin();
        server.output();
    }

    /**
     * Builds a CONTAINER kit whose permission is priveza.kits.use.<id>. extra is inserted as is
     * and must end in a newline; root must be the indented lines of the containerRoot mapping. For
     * example, containerKit("once", "oneTimeOnly: true\n", root) gives id, type, permission,
     * oneTimeOnly and then containerRoot.
     */
    private static String containerKit(String id, String extra, String root) {
        return "id: " + id + "\ntype: CONTAINER\npermission: priveza.kits.use." + id + "\n" + extra + "containerRoot:\n" + root;
    }

    @Test
    void claimPutsItemsInTheirLayoutSlotsArmourAndOffHand() {
        // mega_example exists without any file written here; perm grants exactly the node that the
        // kit requires.
        String out = text("join Bob", "perm Bob priveza.kits.use.mega_example", "Bob: /kit mega_example", "inv Bob");
        assertTrue(out.contains("[Bob] [Kits] You received kit mega_example."));
        // Slots 0, 4 and 13 are not the first free slots, so items follow the kit's layout; armour
        // and the shield go to their own equipment slots.
        assertTrue(out.contains("[inv Bob] 0 DIAMOND_SWORD x1 \"Mega Blade\""));
        assertTrue(out.contains("[inv Bob] 4 DIAMOND_SHOVEL x1"));
        assertTrue(out.contains("[inv Bob] 13 IRON_INGOT x32"));
        assertTrue(out.contains("[inv Bob] helmet DIAMOND_HELMET x1"));
        assertTrue(out.contains("[inv Bob] boots DIAMOND_BOOTS x1"));
        assertTrue(out.contains("[inv Bob] offhand SHIELD x1"));
        // The immediate second claim is refused, so mega_example carries a cooldown.
        assertTrue(text("Bob: /kit mega_example").contains("This kit is on cooldown."));
    }

    @Test
    void claimNeedsTheKitPermissionOrTheWildcard() {
        run("join Bob");
        assertTrue(text("Bob: /kit mega_example").contains("You don't have permission to use kit mega_example."));
        // The wildcard node grants every kit's permission, although Bob is no operator.
        assertTrue(text("perm Bob priveza.kits.use.*", "Bob: /kit mega_example").contains("You received kit mega_example."));
        assertTrue(text("Bob: /kit nope").contains("Unknown kit: nope"));
    }

    @Test
    void oneTimeKitIsRefusedAfterItsClaimAlsoAfterARestart() throws IOException {
        restartWithKits("once", containerKit("once", "oneTimeOnly: true\n",
                "  pickMode: ALL\n  entries:\n    - {type: ITEM, chance: 100.0, item: {material: APPLE}}\n"));
        run("join Bob", "perm Bob priveza.kits.use.once");
        assertTrue(text("Bob: /kit once").contains("You received kit once."));
        // The one-time rule refuses the second claim even before any cooldown matters, since this
        // kit sets none.
        assertTrue(text("Bob: /kit once").contains("You have already claimed kit once."));

        // No files change here; the refusal after the restart shows that the claim was saved and
        // not only held in memory.
        restartWithKits();
        assertTrue(text("join Bob", "perm Bob priveza.kits.use.once", "Bob: /kit once").contains("You have already claimed kit once."));
    }

    @Test
    void shortestGrantedCooldownOverrideReplacesTheBaseCooldown() throws IOException {
        // Overrides are given both as a "permission seconds" string and as a map: rank.mvp 60,
        // rank.vip 0, rank.elite 30, against a base of 3600.
        restartWithKits("vip", containerKit("vip",
                "cooldownSeconds: 3600\ncooldownOverrides:\n  - rank.mvp 60\n"
                        + "  - {permission: rank.vip, cooldownSeconds: 0}\n  - {permission: rank.elite, cooldownSeconds: 30}\n",
                "  pickMode: ALL\n  entries:\n    - {type: ITEM, chance: 100.0, item: {material: BREAD}}\n"));
        // Ann holds no override permission, so the base 3600 s applies and is shown as 1h.
        run("join Ann", "perm Ann priveza.kits.use.vip", "Ann: /kit vip");
        // The clock may tick a second between claim and check.
        assertTrue(text("Ann: /kit vip").matches("(?s).*Try again in (1h|59m 59s)\\..*"));

        // Bob holds only rank.mvp, so his cooldown is 60 s, shown as 1m.
        run("join Bob", "perm Bob priveza.kits.use.vip", "perm Bob rank.mvp", "Bob: /kit vip");
        assertTrue(text("Bob: /kit vip").matches("(?s).*Try again in (1m|59s)\\..*"));

        // Cat holds all three overrides; the shortest is rank.vip's 0, so the second claim goes
        // through at once and the bread stacks to x2 in slot 0.
        run("join Cat", "perm Cat priveza.kits.use.vip", "perm Cat rank.mvp", "perm Cat rank.vip", "perm Cat rank.elite", "Cat: /kit vip");
        assertTrue(text("Cat: /kit vip", "inv Cat").contains("[inv Cat] 0 BREAD x2"));
    }

    @Test
    void aKitFileWithoutIdIsNamedWithoutItsExtensionAndAMalformedOneIsSkipped() throws IOException {
        // Upper.YML has no id and an upper-case extension. It still loads as kit Upper, keeping
        // the file name's case in the message, and /kit upper in lower case finds it.
        Files.writeString(Path.of(plugin.getDataFolder().getPath(), "kits", "Upper.YML"),
                "type: CONTAINER\ncontainerRoot:\n  pickMode: ALL\n  entries:\n    - {type: ITEM, chance: 100.0, item: {material: APPLE}}\n");
        // The unclosed flow sequence makes broken.yml unparsable. That file is skipped while the
        // other kits still load, so /kit broken reports an unknown kit.
        restartWithKits("broken", "id: broken\ncooldownSeconds: [1, 2\n");
        String out = text("join Bob", "perm Bob priveza.kits.use.*", "Bob: /kit upper", "Bob: /kit broken");
        assertTrue(out.contains("You received kit Upper."), out);
        assertTrue(out.contains("Unknown kit: broken"), out);
    }

    @Test
    void containersRollByChanceAndPickModeIntoTheirLayoutSlot() throws IOException {
        // Traced, slot 5's ALL container gives EMERALD x2 (chance 100) and drops DIAMOND (chance
        // 0). Its nested PICK_N of 2 without duplicates takes BREAD and COAL, since GOLD_INGOT has
        // chance 0. Slot 7's DIAMOND has chance 0 and gives nothing, and the helmet container
        // rolls IRON_HELMET.
        restartWithKits("mixed", "id: mixed\ntype: INVENTORY\ninventoryLayout:\n  slotMap:\n"
                + "    '5':\n      type: CONTAINER\n      container:\n        pickMode: ALL\n        entries:\n"
                + "          - {type: ITEM, chance: 100.0, item: {material: EMERALD, amount: 2}}\n"
                + "          - {type: ITEM, chance: 0.0, item: {material: DIAMOND}}\n"
                + "          - type: CONTAINER\n            chance: 100.0\n            container:\n"
                + "              pickMode: PICK_N\n              pickCount: 2\n              allowDuplicates: false\n"
                + "              entries:\n"
                + "                - {type: ITEM, chance: 100.0, item: {material: BREAD}}\n"
                + "                - {type: ITEM, chance: 100.0, item: {material: COAL}}\n"
                + "                - {type: ITEM, chance: 0.0, item: {material: GOLD_INGOT}}\n"
                + "    '7': {chance: 0.0, item: {material: DIAMOND}}\n"
                + "  armor:\n    helmet:\n      type: CONTAINER\n      container:\n        pickMode: ALL\n        entries:\n"
                + "          - {type: ITEM, chance: 100.0, item: {material: IRON_HELMET}}\n");
        // Only the item lines are kept; the held-slot line is filtered out.
        List<String> inv = run("join Alex", "kit give Alex mixed", "inv Alex").stream()
                .filter(l -> l.startsWith("[inv Alex] ") && !l.contains("held slot")).toList();
        // EMERALD, the first entry of slot 5's container, sits in slot 5 itself; the other items
        // are checked by name and amount only, not by slot.
        assertTrue(inv.contains("[inv Alex] 5 EMERALD x2"));
        // A rolled container is never worn: its items go to free slots like the rest of the roll.
        assertEquals(List.of("BREAD x1", "COAL x1", "EMERALD x2", "IRON_HELMET x1"),
                inv.stream().map(l -> l.replaceAll("^\\[inv Alex\\] \\d+ ", "")).sorted().toList());
    }

    @Test
    void claimRunsCommandsSoundsParticlesAndPresets() {
        // server.run is used so that lines can be counted. op takes the place of a kit permission,
        // and tick 40 lets the timed effects finish.
        List<String> out = server.run("join Alex", "op Alex", "Alex: /kit command_example", "tick 40", "inv Alex");
        String all = String.join("\n", out);
        // Claiming command_example also makes a console command give a tier1_example crate (the
        // CHEST item) and results in effects_example being received.
        assertTrue(all.contains("[console] [Kits] Gave 1 tier1_example crate(s) to Alex."));
        assertTrue(all.contains("[Alex] sound ENTITY_PLAYER_LEVELUP 1.00 1.00"));
        assertTrue(all.contains("[Alex] [Kits] You received kit effects_example."));
        assertTrue(all.contains("FIREWORK_ROCKET x3"));
        assertTrue(all.contains("CHEST x1 \"Crate » tier1_example\""));
        // HEART is printed on exactly one line, so that effect is spawned once, in contrast to the
        // repeating SPIRAL preset.
        assertEquals(1, out.stream().filter(l -> l.contains(" particle HEART x12")).count());
        // The SPIRAL preset draws on every tick of its 40-tick duration.
        assertTrue(out.stream().filter(l -> l.contains(" particle FIREWORK")).count() >= 40);
    }

    @Test
    void receiveMessageIsCustomisedWithOrWithoutPrefixOrOff() {
        // Changes made through KitMenuStore apply to the next give without a restart. %kit_name%
        // and %player% are filled in, and the [Kits] prefix is added until it is switched off.
        KitMenuStore store = plugin.kitMenuStore();
        store.setReceiveMessage("mega_example", "<gold>Enjoy %kit_name%, %player%!");
        run("join Alex", "op Alex");
        assertTrue(text("kit give Alex mega_example").contains("[Alex] [Kits] Enjoy mega_example, Alex!"));

        store.setReceiveMessageUsePrefix("mega_example", false);
        assertTrue(text("kit give Alex mega_example").contains("[Alex] Enjoy mega_example, Alex!"));

        store.setReceiveMessageEnabled("mega_example", false);
        // With the message disabled, the give sends nothing at all to Alex.
        assertFalse(text("kit give Alex mega_example").contains("[Alex] "));
    }
}
