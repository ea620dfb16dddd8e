/*
 * Clamps percentage chances into 0–100 and rolls them. A chance of 0 or less always fails and 100
 * or more always succeeds, with no random draw in either case.
 */
package com.priveza.kits.engine;

import java.util.concurrent.ThreadLocalRandom;

public final class Chance {
    private Chance() {}

    public static double clamp(double chance) {
        if (chance < 0) return 0;
        if (chance > 100) return 100;
        return chance;
    }

    public static boolean roll(double chance) {
        chance = clamp(chance);
        if (chance <= 0) return false;
        if (chance >= 100) return true;

        // For example, chance 25 succeeds when r lands in [0, 25), which is a quarter of draws.
        double r = ThreadLocalRandom.current().nextDouble(0, 100); // [0, 100)
        return r < chance; // a 0% roll never succeeds, and 100% is handled above
    }
}
