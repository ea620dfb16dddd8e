/*
 * Plays a short animation when a crate block is used up. It spawns a block display showing the
 * given block data, then runs a repeating task on the server scheduler once per tick. Each tick
 * moves, turns and scales the display along a curve picked by the chosen style and emits the
 * theme's trail particles. After the configured number of ticks it removes the display with a
 * particle burst and an explosion sound. Almost every platform call sits in a catch that swallows
 * failures, so a bad particle, sound or entity call ends or skips an effect instead of throwing.
 */
package com.priveza.kits.crates;

import com.priveza.kits.util.BukkitCompat;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Holds only the plugin, used for config reads and scheduling. Each play call gets its own display
 * and task, so several animations can run at once.
 */
public final class CrateBlockDepleteAnimator {
  public enum Style {
    NONE,
    POP,
    SPIN_POP,
    RISE_EXPLODE,
    SHATTER,
    SUCTION,
    LIFT_FADE,
    CRUMBLE,
    RIFT;

    /**
     * Gives the lowercase constant name, for example SPIN_POP becomes "spin_pop".
     */
    public String id() {
      return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Trims the input, uppercases it with the root locale and turns hyphens into underscores, so "
     * spin-pop " gives SPIN_POP. Null, blank or unknown input gives an empty Optional.
     */
    public static Optional<Style> fromId(String s) {
      if (s == null) return Optional.empty();
      String raw = s.trim();
      if (raw.isEmpty()) return Optional.empty();
      raw = raw.toUpperCase(Locale.ROOT).replace('-', '_');
      try {
        return Optional.of(Style.valueOf(raw));
      } catch (Throwable ignored) {
        return Optional.empty();
      }
    }

    /**
     * Unlike fromId, it does not map hyphens and uppercases with the default locale. Null, blank
     * or unknown names all become SHATTER, so "spin-pop" yields SHATTER rather than SPIN_POP.
     */
    public static Style parse(String s) {
      if (s == null || s.isBlank()) return SHATTER;
      try {
        return Style.valueOf(s.trim().toUpperCase());
      } catch (Throwable ignored) {
        return SHATTER;
      }
    }
  }

  private final Plugin plugin;

  public CrateBlockDepleteAnimator(Plugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Returns as soon as the task is scheduled, and the animation then runs tick by tick. Nothing
   * happens for a null location, a location without a world, or the NONE style.
   */
  public void play(Location blockLocation, BlockData data, RevealTheme theme, String styleName) {
    if (blockLocation == null || blockLocation.getWorld() == null) return;

    // Because parse falls back to SHATTER, a misspelled style still animates; only an exact NONE
    // disables the effect.
    Style style = Style.parse(styleName);
    if (style == Style.NONE) return;

    // The config switch defaults to true. When it is false, 20 crack particles at the block centre
    // and a stone break sound replace the whole animation.
    if (!plugin.getConfig().getBoolean("crateBlocks.deplete.enabled", true)) {
      // Still do a minimal break effect so UX isn't dead.
      try {
        World w = blockLocation.getWorld();
        spawnBlockCrack(
            w, blockLocation.clone().add(0.5, 0.5, 0.5), 20, 0.25, 0.25, 0.25, 0.20, data);
        w.playSound(blockLocation, Sound.BLOCK_STONE_BREAK, 0.8f, 1.0f);
      } catch (Throwable ignored) {
      }
      return;
    }

    World world = blockLocation.getWorld();

    // The display is spawned at the position from BukkitCompat, while every particle uses
    // blockLocation offset by half a block to reach the centre.
    Location spawn = BukkitCompat.toBlockLocation(blockLocation);
    BlockDisplay display;
    try {
      display =
          world.spawn(
              spawn,
              BlockDisplay.class,
              d -> {
                // Runs before the entity is added to the world. A zero delay and a one-tick
                // interpolation make each per-tick transformation blend smoothly into the next.
                try {
                  d.setBlock(data);
                  d.setBillboard(Display.Billboard.FIXED);
                  d.setInterpolationDelay(0);
                  d.setInterpolationDuration(1);
                } catch (Throwable ignored) {
                }
              });
    } catch (Throwable t) {
      // If the entity cannot be spawned, 24 crack particles are shown instead, with no sound and
      // no task.
      try {
        spawnBlockCrack(
            world, blockLocation.clone().add(0.5, 0.5, 0.5), 24, 0.25, 0.25, 0.25, 0.20, data);
      } catch (Throwable ignored) {
      }
      return;
    }

    // Clamped to at least 10 ticks and defaults to 34, so a configured 5 becomes 10.
    final int duration = Math.max(10, plugin.getConfig().getInt("crateBlocks.deplete.durationTicks", 34));
    Particle primaryTmp = theme != null ? theme.trailParticleA() : null;
    Particle secondaryTmp = theme != null ? theme.trailParticleB() : null;
    // CRIT is used only when there is no theme or neither trail particle is set; secondary then
    // stays null. If only the secondary is set, primary stays null and no primary trail or burst
    // particles appear.
    if (primaryTmp == null && secondaryTmp == null) primaryTmp = Particle.CRIT;
    final Particle primary = primaryTmp;
    final Particle secondary = secondaryTmp;

    // sound
    try {
      world.playSound(blockLocation, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.6f, 1.2f);
    } catch (Throwable ignored) {
    }

    // A one-element array lets the anonymous task read its own id, which is stored only after
    // scheduling returns. The task first runs a tick later, when the id is already stored.
    final int[] holder = new int[] {-1};
    holder[0] =
        Bukkit.getScheduler()
            .scheduleSyncRepeatingTask(
                plugin,
                new Runnable() {
                  // Ticks run so far; p below is t divided by duration, capped at 1.
                  int t = 0;

                  @Override
                  public void run() {
                    try {
                      // If the display was removed elsewhere, the task stops quietly without the
                      // finishing burst.
                      if (display.isDead()) {
                        Bukkit.getScheduler().cancelTask(holder[0]);
                        return;
                      }
                      t++;
                      // Example with duration 34: at t = 17, p = 0.5, and POP gives lift
                      // sin(pi/2)*0.20 = 0.20 and scale 1.30.
                      double p = Math.min(1.0, (double) t / duration);
                      double yawDeg;
                      double lift;
                      double scale;

                      switch (style) {
                        case POP -> {
                          yawDeg = 0.0;
                          lift = Math.sin(p * Math.PI) * 0.20;
                          scale = 1.0 + Math.sin(p * Math.PI) * 0.30;
                        }
                        case SPIN_POP -> {
                          yawDeg = p * 720.0;
                          lift = Math.sin(p * Math.PI) * 0.25;
                          scale = 1.0 + Math.sin(p * Math.PI) * 0.35;
                        }
                        // At p = 1 the block has turned once, risen 1.10 blocks and shrunk to
                        // 0.90.
                        case RISE_EXPLODE -> {
                          yawDeg = p * 360.0;
                          lift = p * 1.10;
                          scale = 1.0 - (p * 0.10);
                        }
                        case SHATTER -> {
                          // A random wobble of up to 8 degrees either way is added each tick,
                          // along with 6 crack particles per tick.
                          yawDeg = p * 240.0 + ThreadLocalRandom.current().nextDouble(-8, 8);
                          lift = Math.sin(p * Math.PI) * 0.15;
                          scale = 1.0 - (p * 0.15);
                          // extra crack particles every tick
                          try {
                            spawnBlockCrack(
                                world,
                                blockLocation.clone().add(0.5, 0.5, 0.5),
                                6,
                                0.30,
                                0.30,
                                0.30,
                                0.25,
                                data);
                          } catch (Throwable ignored) {
                          }
                        }
                        case SUCTION -> {
                          // A short “collapse” look: quick spin + strong shrink.
                          yawDeg = p * 360.0;
                          lift = 0.10 + Math.sin(p * Math.PI) * 0.10;
                          // Shrinks almost to nothing, with scale 0.05 at the last tick.
                          scale = 1.0 - (p * 0.95);
                        }
                        case LIFT_FADE -> {
                          // Raise and shrink (feels like it’s vanishing upward).
                          yawDeg = p * 540.0;
                          lift = p * 1.45;
                          scale = 1.0 - (p * 0.88);
                        }
                        case CRUMBLE -> {
                          // Small jitter + collapse (low height, long flicker).
                          yawDeg = p * 220.0 + ThreadLocalRandom.current().nextDouble(-12, 12);
                          // sin(p*6*pi) completes three full up-and-down cycles over the duration.
                          lift = Math.sin(p * Math.PI * 6.0) * 0.06; // jitter
                          scale = 1.0 - (p * 0.95);
                          try {
                            spawnBlockCrack(
                                world,
                                blockLocation.clone().add(0.5, 0.5, 0.5),
                                10,
                                0.35,
                                0.25,
                                0.35,
                                0.35,
                                data);
                          } catch (Throwable ignored) {
                          }
                        }
                        case RIFT -> {
                          // Fast spin + collapse with a sense of depth.
                          yawDeg = p * 720.0;
                          // Negative lift sinks the display, ending 0.85 below its start.
                          lift = -p * 0.85;
                          scale = 1.0 - (p * 0.80);
                        }
                        default -> {
                          yawDeg = p * 360.0;
                          lift = Math.sin(p * Math.PI) * 0.20;
                          scale = 1.0 + Math.sin(p * Math.PI) * 0.20;
                        }
                      }

                      // Translation carries the lift on Y, the left rotation turns about Y by
                      // yawDeg, the scale is uniform and the right rotation stays identity.
                      Transformation tr =
                          new Transformation(
                              new Vector3f(0f, (float) lift, 0f),
                              new Quaternionf().rotateY((float) Math.toRadians(yawDeg)),
                              new Vector3f((float) scale, (float) scale, (float) scale),
                              new Quaternionf());
                      try {
                        display.setTransformation(tr);
                      } catch (Throwable ignored) {
                      }

                      // particles
                      try {
                        // Trail particles sit 0.9 above the block base plus the current lift, so
                        // they follow the display. Primary appears every tick, secondary on about
                        // 40 percent of ticks.
                        Location at = blockLocation.clone().add(0.5, 0.9 + lift, 0.5);
                        if (primary != null) {
                          world.spawnParticle(primary, at, 1, 0.05, 0.05, 0.05, 0.0);
                        }
                        if (secondary != null && ThreadLocalRandom.current().nextDouble() < 0.40) {
                          world.spawnParticle(secondary, at, 1, 0.05, 0.05, 0.05, 0.0);
                        }
                      } catch (Throwable ignored) {
                      }

                      // Reached on the tick where t equals duration. The display is removed and
                      // the task cancelled before the burst, so the finish runs only once.
                      if (t >= duration) {
                        try {
                          display.remove();
                        } catch (Throwable ignored) {
                        }
                        Bukkit.getScheduler().cancelTask(holder[0]);

                        // finishing burst
                        try {
                          Location burst = blockLocation.clone().add(0.5, 0.9, 0.5);
                          // Particle names differ between Bukkit versions, so the first name that
                          // exists is used, with CLOUD as the last resort.
                          Particle boom =
                              safeParticle("EXPLOSION", "EXPLOSION_NORMAL", "CLOUD");
                          world.spawnParticle(boom, burst, 1, 0.0, 0.0, 0.0, 0.0);
                          if (primary != null) {
                            world.spawnParticle(
                                primary, burst, 18, 0.35, 0.25, 0.35, 0.08);
                          }
                        } catch (Throwable ignored) {
                        }
                        try {
                          world.playSound(blockLocation, Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.2f);
                        } catch (Throwable ignored) {
                        }
                      }
                    } catch (Throwable ignored) {
                      // Any unexpected failure ends the animation at once: the display is removed
                      // and the task cancelled, with no burst or sound.
                      try {
                        display.remove();
                      } catch (Throwable ignored2) {
                      }
                      Bukkit.getScheduler().cancelTask(holder[0]);
                    }
                  }
                },
                1L,
                1L);
  }

  /**
   * Shows block-break particles using the first particle name that exists in this Bukkit version.
   * It passes the block data when given; if that call throws, it retries once without data, and a
   * second failure is ignored.
   */
  private static void spawnBlockCrack(
      World world,
      Location at,
      int count,
      double ox,
      double oy,
      double oz,
      double extra,
      BlockData data) {
    if (world == null || at == null) return;
    // Try several particle names, since they differ between Bukkit versions.
    Particle p =
        safeParticle("BLOCK_CRACK", "BLOCK_DUST", "BLOCK", "FALLING_DUST");
    try {
      if (data != null) {
        world.spawnParticle(p, at, count, ox, oy, oz, extra, data);
      } else {
        world.spawnParticle(p, at, count, ox, oy, oz, extra);
      }
    } catch (Throwable t) {
      // fallback without data
      try {
        world.spawnParticle(p, at, count, ox, oy, oz, extra);
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Returns the first non-blank name that Particle.valueOf accepts after trimming and uppercasing.
   * For example, if EXPLOSION exists it wins over EXPLOSION_NORMAL. A null array or no match gives
   * CLOUD.
   */
  private static Particle safeParticle(String... names) {
    if (names == null) return Particle.CLOUD;
    for (String n : names) {
      if (n == null || n.isBlank()) continue;
      try {
        return Particle.valueOf(n.trim().toUpperCase());
      } catch (Throwable ignored) {
      }
    }
    return Particle.CLOUD;
  }
}
