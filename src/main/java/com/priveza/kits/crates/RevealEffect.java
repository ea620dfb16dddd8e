/*
 * Pairs a motion style with a theme, replacing a null style with ORBIT and a null theme with
 * DEFAULT, and builds a lowercase id such as orbit_default plus a display string joining both
 * names with a bullet.
 */
package com.priveza.kits.crates;

import java.util.Locale;

/**
 * Pair of a style + a color theme.
 */
public record RevealEffect(RevealStyle style, RevealTheme theme) {

    public RevealEffect {
        if (style == null) style = RevealStyle.ORBIT;
        if (theme == null) theme = RevealTheme.DEFAULT;
    }

    public String id() {
        return (style.name() + "_" + theme.name()).toLowerCase(Locale.ROOT);
    }

    public String pretty() {
        return prettyPlain();
    }

    /**
     * Plain text formatting.
     */
    public String prettyPlain() {
        return style.pretty() + " • " + theme.prettyPlain();
    }
}
