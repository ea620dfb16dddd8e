// Stand-in for the Bukkit API (stubs/): what a PlayerInteractEvent was.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, RIGHT_CLICK_AIR
}
