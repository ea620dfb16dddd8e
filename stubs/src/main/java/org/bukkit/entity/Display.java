// Stand-in for the Bukkit API (stubs/): a display entity; its looks are not modelled.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {
    public enum Billboard { FIXED, CENTER }

    // Looks only: nothing in the stand-in depends on these.
    public void setTransformation(Transformation transformation) {
    }

    public void setBillboard(Billboard billboard) {
    }

    public void setInterpolationDelay(int ticks) {
    }

    public void setInterpolationDuration(int ticks) {
    }
}
