// Stand-in for the Bukkit API (stubs/): a display entity's translation, rotations and scale.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record Transformation(Vector3f getTranslation, Quaternionf getLeftRotation, Vector3f getScale,
        Quaternionf getRightRotation) {
}
