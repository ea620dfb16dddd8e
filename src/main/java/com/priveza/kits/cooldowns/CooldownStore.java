/*
 * Defines storage for when each player last used each kit, in epoch seconds, plus a one-time-claim
 * flag whose default methods report no claim and store nothing.
 */
package com.priveza.kits.cooldowns;

import java.util.OptionalLong;
import java.util.UUID;

public interface CooldownStore {
    OptionalLong getLastUsedEpochSeconds(UUID playerId, String kitId);
    void setLastUsedEpochSeconds(UUID playerId, String kitId, long epochSeconds);

    default boolean hasOneTimeClaim(UUID playerId, String kitId) {
        return false;
    }

    default void setOneTimeClaim(UUID playerId, String kitId, boolean claimed) {
        // optional
    }

    void save();
}
