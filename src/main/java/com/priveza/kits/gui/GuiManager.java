/*
 * Keeps a stack of ManagedGui screens for each player and drives them from Bukkit inventory
 * events. open replaces a player's stack, shutting down every GUI in the old one, while push adds
 * a child on top. The listener methods pass clicks and drags only to the top GUI, and only when
 * the viewed top inventory is that GUI's inventory. A close of the top GUI pops it, calls its
 * onClose, then reopens the parent on the next tick or drops the empty stack. closeForPrompt sets
 * a one-shot flag so the next matching close leaves the stack untouched, and reopenTop can later
 * show that GUI again.
 */
package com.priveza.kits.gui;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/**
 * Stack-aware GUI manager.
 * When we need to "pop" to the previous GUI after a close, we schedule openInventory for next tick.
 */
public final class GuiManager implements Listener {

    /**
     * Owner used for the scheduler task that reopens a parent GUI; getPlugin also exposes it.
     */
    private final Plugin plugin;

    // Player -> stack of GUIs (top is current)
    private final Map<UUID, Deque<ManagedGui>> stacks = new ConcurrentHashMap<>();

    // Players for whom we should suppress the next InventoryCloseEvent (used for prompts)
    private final Set<UUID> suppressNextClose = ConcurrentHashMap.newKeySet();

    public GuiManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Opens a fresh GUI stack for a player (replaces existing stack, shutting them down). */
    public void open(Player player, ManagedGui gui) {
        if (player == null || gui == null) return;

        // The old stack is removed from the map before anything else, and each of its GUIs, top
        // and parents alike, is shut down; an exception from one is ignored so the rest still run.
        Deque<ManagedGui> old = stacks.remove(player.getUniqueId());
        if (old != null) {
            for (ManagedGui g : old) {
                try { g.shutdown(); } catch (Exception ignored) {}
            }
        }

        Deque<ManagedGui> fresh = new ArrayDeque<>();
        fresh.push(gui);
        stacks.put(player.getUniqueId(), fresh);

        // If the player was viewing the old GUI, the close event this raises finds the new stack,
        // and its inventory differs from the new top, so onClose ignores it.
        player.openInventory(gui.inventory());
    }

    /** Push a child GUI on top of the current stack. */
    public void push(Player player, ManagedGui gui) {
        if (player == null || gui == null) return;

        Deque<ManagedGui> stack = stacks.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>());
        // The child is pushed before opening, so the close event for the parent's inventory no
        // longer matches the top and the parent stays on the stack.
        stack.push(gui);

        player.openInventory(gui.inventory());
    }

    /**
     * Prompt helper:
     * - closes current inventory
     * - suppresses the auto-reopen logic for that close event only
     */
    public void closeForPrompt(Player player) {
        if (player == null) return;
        Deque<ManagedGui> stack = stacks.get(player.getUniqueId());
        if (stack == null || stack.isEmpty()) return;

        ManagedGui current = stack.peek();
        if (current == null) return;

        // The flag must be in place before closing, because onClose consumes it for the close this
        // call causes and then skips both the pop and the parent reopen.
        suppressNextClose.add(player.getUniqueId());
        player.closeInventory();
    }

    /** Reopen the current top GUI. */
    public void reopenTop(Player player) {
        if (player == null || !player.isOnline()) return;
        Deque<ManagedGui> stack = stacks.get(player.getUniqueId());
        if (stack == null || stack.isEmpty()) return;

        ManagedGui top = stack.peek();
        if (top == null) return;

        // Meant to follow closeForPrompt: the GUI stayed on the stack, so its same inventory
        // object is shown again.
        player.openInventory(top.inventory());
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        Deque<ManagedGui> stack = stacks.get(player.getUniqueId());
        if (stack == null || stack.isEmpty()) return;

        ManagedGui gui = stack.peek();
        if (gui == null) return;

        Inventory top = e.getView().getTopInventory();
        // Events from any other inventory the player has open, such as a container, are not
        // forwarded even while a stack exists.
        if (!top.equals(gui.inventory())) return;

        gui.onClick(e);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (!(e.getWhoClicked() instanceof Player player)) return;

        Deque<ManagedGui> stack = stacks.get(player.getUniqueId());
        if (stack == null || stack.isEmpty()) return;

        ManagedGui gui = stack.peek();
        if (gui == null) return;

        Inventory top = e.getView().getTopInventory();
        if (!top.equals(gui.inventory())) return;

        gui.onDrag(e);
    }

    @EventHandler
    public void onClose(InventoryCloseEvent e) {
        Player player = (Player) e.getPlayer();
        Deque<ManagedGui> stack = stacks.get(player.getUniqueId());
        if (stack == null || stack.isEmpty()) return;

        ManagedGui current = stack.peek();
        if (current == null) return;

        Inventory closedInv = e.getInventory();
        // Closes caused by open or push switching to a new inventory end here, because by then the
        // top GUI's inventory is the new one.
        if (!closedInv.equals(current.inventory())) return;

        // Prompt pathway: do not pop, and do not reopen parent
        if (suppressNextClose.remove(player.getUniqueId())) {
            return;
        }

        // The GUI leaves the stack before its onClose runs, so a callback that reads the stack
        // sees the parent on top.
        stack.pop();
        try { current.onClose(player, e); } catch (Exception ex) { ex.printStackTrace(); }

        // If there's a parent, reopen it on next tick
        if (!stack.isEmpty() && player.isOnline()) {
            // The parent is captured now, so the next-tick task opens this exact GUI. For example,
            // with a parent and a child, closing the child pops it and shows the parent one tick
            // later.
            ManagedGui prev = stack.peek();
            if (prev == null) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;
                player.openInventory(prev.inventory());
            });
        } else if (stack.isEmpty()) {
            // An empty stack is dropped, so the map holds no entry for a player with no managed
            // GUI.
            stacks.remove(player.getUniqueId());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player player = e.getPlayer();
        // Whatever is left on the stack of a player who quits is shut down, top and parents alike.
        Deque<ManagedGui> stack = stacks.remove(player.getUniqueId());
        if (stack == null) return;
        for (ManagedGui g : stack) {
            try { g.shutdown(); } catch (Exception ignored) {}
        }
    }

    public void shutdown() {
        // Shuts down every GUI in every player's stack, then clears all state, including pending
        // prompt flags.
        stacks.values().forEach(stack -> {
            for (ManagedGui g : stack) {
                try { g.shutdown(); } catch (Exception ignored) {}
            }
        });
        stacks.clear();
        suppressNextClose.clear();
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
