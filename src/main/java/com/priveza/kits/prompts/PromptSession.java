package com.priveza.kits.prompts;

import org.bukkit.entity.Player;

/**
 * A chat prompt session that receives a player's chat lines as text input.
 *
 * <p>The session is started by {@link ChatPromptService#begin(Player, PromptSession)}.</p>
 *
 * <ul>
 *   <li>{@link #onStart(Player)} is called when the prompt begins</li>
 *   <li>{@link #onChat(Player, String)} is called on the MAIN THREAD with the player's next chat line</li>
 *   <li>{@link #onCancel(Player)} is called if the prompt is cancelled</li>
 * </ul>
 */
public interface PromptSession {

    /**
     * Called when the prompt begins.
     *
     * @param player player being prompted
     */
    default void onStart(Player player) {}

    /**
     * Called when the player sends a chat message while the prompt is active.
     *
     * <p><b>Threading:</b> this is called on the Bukkit main thread.</p>
     *
     * @param player player who typed the message
     * @param message the trimmed chat line
     * @return true to finish/remove the prompt, false to keep listening for chat
     */
    boolean onChat(Player player, String message);

    /**
     * Called if the prompt is cancelled (e.g. by typing {@code cancel} / {@code /cancel}).
     *
     * @param player player whose prompt was cancelled
     */
    default void onCancel(Player player) {}
}
