/*
 * Turns a LootNode tree into nested maps and lists that a YAML configuration can store. It
 * recurses into container entries, so each nested node becomes a map under its entry's "container"
 * key. Insertion-ordered maps keep the keys in the order they are written. Item and icon stacks go
 * through ItemConfig, and each action keeps only the fields its type uses.
 */
package com.priveza.kits.engine;

import com.priveza.kits.actions.LootAction;
import com.priveza.kits.actions.LootActionType;
import com.priveza.kits.util.ItemConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * Writes LootNode definitions into a Map/YAML structure.
 *
 * Format:
 *
 * containerRoot:
 *   pickMode: "ALL"
 *   pickCount: 1
 *   allowDuplicates: false
 *   entries:
 *     - type: "ITEM"
 *       chance: 50.0
 *       item: { ...ItemConfig... }
 *     - type: "CONTAINER"
 *       chance: 25.0
 *       container:
 *         pickMode: "PICK_N"
 *         pickCount: 1
 *         allowDuplicates: false
 *         entries: [...]
 */
public final class YamlLootWriter {

    private YamlLootWriter() {}

    /**
     * Returns null for a null node. Null entries are skipped, so the written list may be shorter
     * than node.entries(). The recursion has no depth limit of its own and follows the tree as
     * deep as it goes.
     */
    public static Map<String, Object> toMap(LootNode node) {
        if (node == null) return null;

        Map<String, Object> out = new LinkedHashMap<>();
        // Names are written uppercase, and the parser upper-cases on read, so either case loads.
        out.put("pickMode", node.pickMode().name());
        out.put("pickCount", node.pickCount());
        out.put("allowDuplicates", node.allowDuplicates());

        List<Map<String, Object>> entries = new ArrayList<>();
        for (LootEntry e : node.entries()) {
            if (e == null) continue;
            Map<String, Object> em = new LinkedHashMap<>();
            em.put("type", e.type().name());
            em.put("chance", e.chance());

            // An entry whose payload is null still keeps its type and chance but gets no payload
            // key.
            if (e.type() == LootEntry.Type.ITEM) {
                ItemStack it = e.item();
                if (it != null) em.put("item", ItemConfig.serialize(it));
                if (e.amountOverride() != null) em.put("amountOverride", e.amountOverride());
            } else if (e.type() == LootEntry.Type.CONTAINER) {
                if (e.container() != null) em.put("container", toMap(e.container()));
            } else if (e.type() == LootEntry.Type.ACTION) {
                LootAction a = e.action();
                if (a != null) em.put("action", actionToMap(a));
            }

            entries.add(em);
        }
        out.put("entries", entries);
        return out;
    }

    /**
     * A null action type yields an empty map, with no icon either. Command, sound and particle
     * values are written exactly as the action returns them. Any type outside the listed cases
     * writes only its type and icon.
     */
    private static Map<String, Object> actionToMap(LootAction a) {
        Map<String, Object> out = new LinkedHashMap<>();
        LootActionType t = a.type();
        if (t == null) return out;

        out.put("type", t.name());

        switch (t) {
            case COMMAND_SELF, COMMAND_CONSOLE -> out.put("command", a.command());
            case SOUND -> {
                out.put("sound", a.sound());
                out.put("volume", a.volume());
                out.put("pitch", a.pitch());
            }
            case PARTICLE -> {
                out.put("particle", a.particle());
                out.put("count", a.count());
                out.put("offsetX", a.offsetX());
                out.put("offsetY", a.offsetY());
                out.put("offsetZ", a.offsetZ());
                out.put("extra", a.extra());
            }
            default -> {}
        }

        if (a.icon() != null) out.put("icon", ItemConfig.serialize(a.icon()));
        return out;
    }
}
