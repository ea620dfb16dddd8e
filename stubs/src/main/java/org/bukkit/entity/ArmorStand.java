// Stand-in for the Bukkit API (stubs/): an armour stand, used as a floating name.
package org.bukkit.entity;

public class ArmorStand extends Entity {
    // Looks only: nothing in the stand-in depends on these.
    public void setInvisible(boolean invisible) {
    }

    public void setMarker(boolean marker) {
    }

    public void setSmall(boolean small) {
    }

    public void setRemoveWhenFarAway(boolean remove) {
    }
}
