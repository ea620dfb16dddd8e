/*
 * Lets callers pass Adventure Components to Bukkit output, inventory and item-meta calls whether
 * or not the running server has the Component-based overloads. At class load, findMethod looks up
 * each such overload once by reflection and keeps it in a static field, or null when the server
 * lacks it. Most public methods try that handle first. When the handle is null or the reflective
 * call fails, they flatten the Component to a section-sign legacy string through LEGACY and call
 * the String API instead. The getters run the reverse path, deserializing legacy strings back into
 * Components.
 */
package com.priveza.kits.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Compatibility helpers for components/messages, using a small set
 * of reflection shims.
 *
 * The goal is: call the Component-based APIs when present, otherwise
 * fall back to legacy APIs.
 */
public final class BukkitCompat {

    private BukkitCompat() {}

    /**
     * Converts between Components and strings carrying section-sign colour codes in both
     * directions; every fallback path in this class goes through it.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    /**
     * Resolved once during class initialization; a null here permanently routes the matching
     * method to its legacy path.
     */
    private static final Method COMMAND_SENDER_SEND_COMPONENT = findMethod(CommandSender.class, "sendMessage", Component.class);
    private static final Method PLAYER_SEND_ACTION_BAR_COMPONENT = findMethod(Player.class, "sendActionBar", Component.class);

    private static final Method BUKKIT_CREATE_INVENTORY_COMPONENT =
            findMethod(Bukkit.class, "createInventory", InventoryHolder.class, int.class, Component.class);

    /**
     * The setter and getter share the name displayName and differ only in parameter list, which is
     * how getMethod tells them apart; the same holds for lore below.
     */
    private static final Method ITEM_META_SET_DISPLAY = findMethod(ItemMeta.class, "displayName", Component.class);
    private static final Method ITEM_META_GET_DISPLAY = findMethod(ItemMeta.class, "displayName");
    private static final Method ITEM_META_SET_LORE = findMethod(ItemMeta.class, "lore", List.class);
    private static final Method ITEM_META_GET_LORE = findMethod(ItemMeta.class, "lore");

    // ----------------------------
    // CommandSender / Player output
    // ----------------------------

    /**
     * Sends a Component message to a CommandSender (player/console).
     */
    public static void sendMessage(CommandSender sender, Component component) {
        if (sender == null) return;
        // Null is turned into an empty Component so both paths always have something to send.
        Component safe = component == null ? Component.empty() : component;

        if (COMMAND_SENDER_SEND_COMPONENT != null) {
            try {
                // If the target method itself throws, invoke wraps it in
                // InvocationTargetException, a ReflectiveOperationException, so that case also
                // falls through to the legacy send.
                COMMAND_SENDER_SEND_COMPONENT.invoke(sender, safe);
                return;
            } catch (ReflectiveOperationException ignored) {
                // fall back below
            }
        }

        // The legacy string keeps only what the section-sign format can encode, such as colours
        // and decorations.
        sender.sendMessage(LEGACY.serialize(safe));
    }

    /**
     * Sends an action bar component to the player.
     */
    public static void sendActionBar(Player player, Component component) {
        if (player == null) return;
        Component safe = component == null ? Component.empty() : component;

        // There is no legacy path: if the handle is missing or the call fails, nothing is shown
        // and no error reaches the caller.
        if (PLAYER_SEND_ACTION_BAR_COMPONENT != null) {
            try {
                PLAYER_SEND_ACTION_BAR_COMPONENT.invoke(player, safe);
                return;
            } catch (ReflectiveOperationException ignored) {}
        }

        // No action bar fallback for legacy servers.
    }

    // ----------------------------
    // Inventory creation
    // ----------------------------

    /**
     * Creates an inventory with a Component title.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        Component safe = title == null ? Component.empty() : title;

        if (BUKKIT_CREATE_INVENTORY_COMPONENT != null) {
            try {
                // The target is static, so the receiver is null; size is autoboxed to match the
                // int parameter.
                Object inv = BUKKIT_CREATE_INVENTORY_COMPONENT.invoke(null, holder, size, safe);
                // A result that is not an Inventory also falls through to the string overload.
                if (inv instanceof Inventory inventory) return inventory;
            } catch (ReflectiveOperationException ignored) {}
        }

        // Delegating to the String overload means a blank serialized title ends up as a single
        // space there.
        return createInventory(holder, size, LEGACY.serialize(safe));
    }

    /**
     * Creates an inventory with a legacy string title.
     * Blank titles are replaced with a single space; if the title is rejected, an untitled inventory is created.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        // For example, null, "" and "   " all become " ".
        String safe = (title == null || title.isBlank()) ? " " : title;
        try {
            return Bukkit.createInventory(holder, size, safe);
        } catch (IllegalArgumentException ignored) {
            // Only the titled call is guarded; an exception from this untitled call reaches the
            // caller.
            return Bukkit.createInventory(holder, size);
        }
    }

    // ----------------------------
    // ItemMeta display name / lore
    // ----------------------------

    public static void setDisplayName(ItemMeta meta, Component name) {
        if (meta == null) return;
        // A null name is not treated as clearing the name: it is written as an empty Component
        // like any other value.
        Component safe = name == null ? Component.empty() : name;

        if (ITEM_META_SET_DISPLAY != null) {
            try {
                ITEM_META_SET_DISPLAY.invoke(meta, safe);
                return;
            } catch (ReflectiveOperationException ignored) {}
        }
        meta.setDisplayName(LEGACY.serialize(safe));
    }

    public static Component getDisplayName(ItemMeta meta) {
        if (meta == null) return null;

        if (ITEM_META_GET_DISPLAY != null) {
            try {
                Object out = ITEM_META_GET_DISPLAY.invoke(meta);
                // A null or non-Component result drops to the legacy read, where a missing name
                // yields null.
                if (out instanceof Component component) return component;
            } catch (ReflectiveOperationException ignored) {}
        }

        if (!meta.hasDisplayName()) return null;
        String legacy = meta.getDisplayName();
        // A blank legacy name is reported as null, so callers see null for "no usable name" on
        // either path.
        if (legacy == null || legacy.isBlank()) return null;
        return LEGACY.deserialize(legacy);
    }

    public static void setLore(ItemMeta meta, List<Component> lore) {
        if (meta == null) return;

        if (lore == null) {
            if (ITEM_META_SET_LORE != null) {
                try {
                    // The cast makes invoke pass one null argument; an uncast null would be taken
                    // as the whole argument array, meaning no arguments.
                    ITEM_META_SET_LORE.invoke(meta, (Object) null);
                    return;
                } catch (ReflectiveOperationException ignored) {}
            }
            meta.setLore(null);
            return;
        }

        // Null lines become empty Components so no entry is null; the resulting list is
        // unmodifiable.
        List<Component> safe = lore.stream()
                .map(line -> line == null ? Component.empty() : line)
                .toList();

        if (ITEM_META_SET_LORE != null) {
            try {
                ITEM_META_SET_LORE.invoke(meta, safe);
                return;
            } catch (ReflectiveOperationException ignored) {}
        }

        // The legacy setter gets a mutable ArrayList copy, one string per line in the same order.
        List<String> legacy = safe.stream().map(LEGACY::serialize).collect(Collectors.toCollection(ArrayList::new));
        meta.setLore(legacy);
    }

    public static List<Component> getLore(ItemMeta meta) {
        if (meta == null) return null;

        if (ITEM_META_GET_LORE != null) {
            try {
                Object out = ITEM_META_GET_LORE.invoke(meta);
                // Component rows are kept as they are, other non-null rows are converted with
                // Text.mm, and null rows are dropped, so the result can be shorter than the source
                // list.
                if (out instanceof List<?> list) {
                    List<Component> converted = new ArrayList<>(list.size());
                    for (Object row : list) {
                        if (row instanceof Component c) {
                            converted.add(c);
                        } else if (row != null) {
                            converted.add(Text.mm(String.valueOf(row)));
                        }
                    }
                    return converted;
                }
            } catch (ReflectiveOperationException ignored) {}
        }

        List<String> legacy = meta.getLore();
        if (legacy == null) return null;
        // The returned list is mutable, matching the reflective path's ArrayList.
        return legacy.stream().map(LEGACY::deserialize).collect(Collectors.toCollection(ArrayList::new));
    }

    // ----------------------------
    // Misc
    // ----------------------------

    /**
     * Returns a copy of the location at integer block coordinates, without yaw/pitch.
     */
    public static Location toBlockLocation(Location location) {
        if (location == null) return null;
        // getBlockX and its siblings floor the coordinates, so x = -0.5 becomes -1, and yaw and
        // pitch take Location's default of 0.
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * getMethod finds only public methods, including inherited ones; a missing method yields null
     * instead of an exception.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... params) {
        try {
            return type.getMethod(name, params);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }
}
