// Stand-in for the Bukkit API (stubs/): tagged values stored on an item's meta.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Null when the key is absent; a value of another type throws IllegalArgumentException. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
