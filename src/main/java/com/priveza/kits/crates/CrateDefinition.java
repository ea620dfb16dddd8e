package com.priveza.kits.crates;

import com.priveza.kits.engine.LootNode;

import java.util.Map;

/**
 * One crate as stored in crates/&lt;id&gt;.yml. A null style or theme means the config default.
 */
public record CrateDefinition(
        String id,
        int tier,
        String permission,
        long cooldownSeconds,
        Map<String, Long> cooldownOverrides,
        LootNode root,
        AnimationSettings animation,
        RevealStyle revealStyle,
        RevealTheme revealTheme,
        String displayName
) {

    /**
     * Without a display name, so the id is shown.
     */
    public CrateDefinition(String id, int tier, String permission, long cooldownSeconds, Map<String, Long> cooldownOverrides,
                           LootNode root, AnimationSettings animation, RevealStyle revealStyle, RevealTheme revealTheme) {
        this(id, tier, permission, cooldownSeconds, cooldownOverrides, root, animation, revealStyle, revealTheme, null);
    }

    public String displayNameOrId() {
        return (displayName == null || displayName.isBlank()) ? id : displayName;
    }
}
