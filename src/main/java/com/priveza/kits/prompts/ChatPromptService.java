/*
 * Captures a player's next chat lines as input for a PromptSession, keyed by player UUID. It
 * handles Bukkit's async and legacy sync chat events, plus Paper chat events found by class name
 * at runtime and read through reflection. Every path goes through handlePromptInput. That method
 * hides the message only when a prompt is active, drops repeats of the same line, and hands the
 * rest to a main-thread task. The task checks the prompt again and either handles the cancel
 * keyword or passes the line to the session. The concurrent maps are shared between chat threads
 * and those tasks.
 */
package com.priveza.kits.prompts;

import com.priveza.kits.util.Messages;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.plugin.Plugin;

/**
 * Chat-prompt system that captures a player's next chat lines as text input.
 *
 * <p>How it works:
 * <ul>
 *   <li>{@link #begin(Player, PromptSession)} to start listening for the player's next chat message.</li>
 *   <li>{@link PromptSession#onChat(Player, String)} is called on the MAIN THREAD when the chat event fires.</li>
 *   <li>If {@link PromptSession#onChat(Player, String)} returns {@code true}, the prompt is completed and removed.</li>
 *   <li>If the player types {@code cancel} or {@code /cancel}, the prompt is cancelled and removed.</li>
 * </ul>
 */
public final class ChatPromptService implements Listener {

    private static final String PAPER_ASYNC_CHAT_EVENT = "io.papermc.paper.event.player.AsyncChatEvent";
    private static final String PAPER_CHAT_EVENT = "io.papermc.paper.event.player.ChatEvent";
    /**
     * The same trimmed text from one player within 300 ms is handled once. For example, a line
     * delivered by two chat events 5 ms apart is processed only on the first delivery.
     */
    private static final long DUPLICATE_WINDOW_MS = 300L;

    private final Plugin plugin;
    private final Messages messages;

    /**
     * Concurrent because chat events can fire off the main thread while scheduled tasks remove
     * entries.
     */
    private final Map<UUID, PromptSession> prompts = new ConcurrentHashMap<>();
    /**
     * Holds the last line accepted per player, for the duplicate check.
     */
    private final Map<UUID, RecentInput> recentInputs = new ConcurrentHashMap<>();

    /**
     * Creates the service.
     *
     * @param plugin plugin instance (used for scheduling and event registration)
     * @param messages message service (used for cancel feedback)
     */
    public ChatPromptService(Plugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    /**
     * @return true if the player is currently waiting for a chat reply.
     */
    public boolean isPrompting(Player player) {
        if (player == null) return false;
        return prompts.containsKey(player.getUniqueId());
    }

    /**
     * Starts a prompt session for a player.
     *
     * <p>Only one prompt is active per player.</p>
     *
     * @param player player to prompt
     * @param session session handler
     */
    public void begin(Player player, PromptSession session) {
        if (player == null || session == null) return;
        // Replaces any earlier session without calling its onCancel.
        prompts.put(player.getUniqueId(), session);
        try {
            // If onStart throws, the session stays registered.
            session.onStart(player);
        } catch (Throwable ignored) {
            // never crash caller
        }
    }

    /**
     * Cancels the prompt for a player (if any).
     */
    public void cancel(Player player) {
        if (player == null) return;
        // The session is removed before onCancel runs, so it ends even if onCancel throws. The
        // recent-input entry is kept.
        PromptSession s = prompts.remove(player.getUniqueId());
        if (s != null) {
            try {
                s.onCancel(player);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Clears all prompts and recent inputs.
     */
    public void shutdown() {
        // Sessions are dropped without their onCancel being called.
        prompts.clear();
        recentInputs.clear();
    }

    /**
     * Registers optional compatibility listeners for newer Paper chat event APIs.
     */
    public void registerCompatibilityHooks() {
        registerCompatibilityHook(PAPER_ASYNC_CHAT_EVENT);
        registerCompatibilityHook(PAPER_CHAT_EVENT);
    }

    /**
     * HIGHEST runs after lower priorities, so cancelling here overrides most earlier decisions;
     * MONITOR listeners still see the result.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent e) {
        handlePromptInput(e.getPlayer(), e.getMessage(), e);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onLegacySyncChat(PlayerChatEvent e) {
        handlePromptInput(e.getPlayer(), e.getMessage(), e);
    }

    @SuppressWarnings("unchecked")
    private void registerCompatibilityHook(String eventClassName) {
        try {
            Class<?> clazz = Class.forName(eventClassName);
            // Guards the unchecked cast below.
            if (!Event.class.isAssignableFrom(clazz)) return;
            // The false flag delivers events even when they are already cancelled, so one typed
            // line can reach this class several times; the duplicate window absorbs that.
            Bukkit.getPluginManager().registerEvent(
                (Class<? extends Event>) clazz,
                this,
                EventPriority.HIGHEST,
                (listener, event) -> onCompatChat(event),
                plugin,
                false
            );
        } catch (Throwable ignored) {
            // API not present on this server version.
        }
    }

    private void onCompatChat(Event event) {
        if (event == null) return;
        // A null player or empty message is passed on; handlePromptInput returns at once for a
        // null player.
        Player player = extractPlayer(event);
        String message = extractMessage(event);
        handlePromptInput(player, message, event);
    }

    private void handlePromptInput(Player player, String rawInput, Object cancelSource) {
        if (player == null) return;

        PromptSession session = prompts.get(player.getUniqueId());
        if (session == null) return;

        // Only prompted players' chat is hidden, and this happens before the duplicate check, so
        // repeated deliveries are hidden too.
        cancelIfPossible(cancelSource);

        // A null message becomes an empty line.
        final String input = rawInput == null ? "" : rawInput.trim();
        // the same line may arrive through several chat events
        if (isDuplicateInput(player.getUniqueId(), input)) return;

        // The session is looked up again on the main thread, so a prompt cancelled in between gets
        // nothing. If begin replaced it, the newer session receives the line.
        Bukkit.getScheduler().runTask(plugin, () -> {
            PromptSession current = prompts.get(player.getUniqueId());
            if (current == null) return;

            // cancel keyword
            if (input.equalsIgnoreCase("cancel") || input.equalsIgnoreCase("/cancel")) {
                prompts.remove(player.getUniqueId());
                recentInputs.remove(player.getUniqueId());
                try {
                    current.onCancel(player);
                } catch (Throwable ignored) {
                }
                if (messages != null) messages.send(player, "prompts.cancelled");
                return;
            }

            boolean done;
            try {
                done = current.onChat(player, input);
            } catch (Throwable t) {
                // A session that throws is ended, so it stops capturing chat.
                done = true;
            }
            if (done) {
                prompts.remove(player.getUniqueId());
                // The entry is cleared so a new prompt can take the same text at once.
                recentInputs.remove(player.getUniqueId());
            }
        });
    }

    private static void cancelIfPossible(Object source) {
        if (source instanceof Cancellable cancellable) {
            cancellable.setCancelled(true);
        }
    }

    private boolean isDuplicateInput(UUID uuid, String input) {
        if (uuid == null) return false;
        long now = System.currentTimeMillis();
        RecentInput prev = recentInputs.get(uuid);
        // Only accepted lines update the timestamp. Lines at 0, 200 and 350 ms give accepted,
        // dropped, accepted, because the third is compared with the line at 0.
        if (prev != null && prev.input.equals(input) && (now - prev.atMs) <= DUPLICATE_WINDOW_MS) {
            return true;
        }
        recentInputs.put(uuid, new RecentInput(input, now));
        return false;
    }

    /**
     * Tries getPlayer() and then player(). A missing method, a failed call or a non-Player result
     * moves on to the next attempt.
     */
    private static Player extractPlayer(Event event) {
        try {
            Method getPlayer = event.getClass().getMethod("getPlayer");
            Object out = getPlayer.invoke(event);
            if (out instanceof Player p) return p;
        } catch (Throwable ignored) {
        }
        try {
            Method player = event.getClass().getMethod("player");
            Object out = player.invoke(event);
            if (out instanceof Player p) return p;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The first non-blank text wins, in the order getMessage, message, originalMessage,
     * signedMessage; otherwise the result is an empty string.
     */
    private static String extractMessage(Event event) {
        Object out = invokeNoArg(event, "getMessage");
        String fromGetMessage = extractText(out, 0);
        if (!fromGetMessage.isBlank()) return fromGetMessage;

        for (String method : List.of("message", "originalMessage", "signedMessage")) {
            Object v = invokeNoArg(event, method);
            String t = extractText(v, 0);
            if (!t.isBlank()) return t;
        }
        return "";
    }

    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) return null;
        try {
            // getMethod finds only public methods, including inherited ones.
            Method m = target.getClass().getMethod(methodName);
            return m.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Adventure components become plain text without formatting. Other objects are probed through
     * common accessors, recursing to depth 3 at most, which stops cycles.
     */
    private static String extractText(Object value, int depth) {
        if (value == null) return "";
        if (depth > 3) return "";
        if (value instanceof String s) return s;

        if (value instanceof Component component) {
            return PlainTextComponentSerializer.plainText().serialize(component);
        }
        if (value instanceof ComponentLike like) {
            return PlainTextComponentSerializer.plainText().serialize(like.asComponent());
        }

        for (String method : List.of("content", "plainContent", "signedContent", "message", "originalMessage", "asComponent")) {
            Object nested = invokeNoArg(value, method);
            // Skips accessors that return the object itself, such as asComponent on a
            // component-like value.
            if (nested == null || nested == value) continue;
            String text = extractText(nested, depth + 1);
            if (!text.isBlank()) return text;
        }

        // Without any text accessor, the object's toString text is used.
        return String.valueOf(value);
    }

    private static final class RecentInput {
        private final String input;
        private final long atMs;

        private RecentInput(String input, long atMs) {
            this.input = input == null ? "" : input;
            this.atMs = atMs;
        }
    }
}
