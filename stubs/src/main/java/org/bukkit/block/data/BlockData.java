// Stand-in for the Bukkit API (stubs/): the state of a block, here just its material.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
