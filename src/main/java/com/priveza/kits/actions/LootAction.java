package com.priveza.kits.actions;

import java.util.Locale;

import org.bukkit.inventory.ItemStack;

/**
 * A non-item outcome, run by ActionExecutor. Which fields count depends on the type: command for
 * the command types; sound, volume and pitch for SOUND; particle (a name or "PRESET:<id>"), count,
 * offsets and extra for PARTICLE, where a preset reads count as intensity and extra as its
 * duration in ticks. icon is an optional item shown for the action in menus.
 */
public record LootAction(
    LootActionType type,
    String command,
    String sound,
    double volume,
    double pitch,
    String particle,
    int count,
    double offsetX,
    double offsetY,
    double offsetZ,
    double extra,
    ItemStack icon
) {

    /**
     * What the editors start a new action from: volume and pitch 1, 20 particles, extra 0.02.
     */
    public static LootAction defaults(LootActionType type) {
        return new LootAction(type, null, null, 1.0, 1.0, null, 20, 0.0, 0.0, 0.0, 0.02, null);
    }

    public static LootAction selfCommand(String command, ItemStack icon) {
        return new LootAction(LootActionType.COMMAND_SELF, command, null, 1.0, 1.0, null, 20, 0.0, 0.0, 0.0, 0.02, icon);
    }

    public static LootAction consoleCommand(String command, ItemStack icon) {
        return new LootAction(LootActionType.COMMAND_CONSOLE, command, null, 1.0, 1.0, null, 20, 0.0, 0.0, 0.0, 0.02, icon);
    }

    public static LootAction sound(String sound, double volume, double pitch) {
        return new LootAction(LootActionType.SOUND, null, sound, volume, pitch, null, 20, 0.0, 0.0, 0.0, 0.02, null);
    }

    public static LootAction particle(String particle, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        return new LootAction(LootActionType.PARTICLE, null, null, 1.0, 1.0, particle, count, offsetX, offsetY, offsetZ, extra, null);
    }

    /**
     * The same action with a copy of the given icon, so later changes to that stack (often the
     * player's cursor) don't reach it. Null clears the icon.
     */
    public LootAction withIcon(ItemStack icon) {
        return new LootAction(type, command, sound, volume, pitch, particle, count, offsetX, offsetY, offsetZ, extra,
                icon == null ? null : icon.clone());
    }

    /**
     * One plain line for lore, e.g. "Console: give %player% diamond" or "Sound: UI_TOAST_IN (1.0, 1.0)".
     */
    public String summary() {
        if (type == null) return "Action";
        return switch (type) {
            case COMMAND_SELF -> "Player: " + command;
            case COMMAND_CONSOLE -> "Console: " + command;
            case SOUND -> "Sound: " + sound + " (" + volume + ", " + pitch + ")";
            case PARTICLE -> particle != null && particle.toUpperCase(Locale.ROOT).startsWith("PRESET:")
                    ? "Preset: " + particle.substring("PRESET:".length()) + " x" + count + " (" + Math.round(extra) + " ticks)"
                    : "Particle: " + particle + " x" + count;
        };
    }

    /**
     * A short name of the kind of action, e.g. "Command".
     */
    public String shortLabel() {
        if (type == null) return "Action";
        return switch (type) {
            case COMMAND_SELF, COMMAND_CONSOLE -> "Command";
            case SOUND -> "Sound";
            case PARTICLE -> "Particle";
        };
    }
}
