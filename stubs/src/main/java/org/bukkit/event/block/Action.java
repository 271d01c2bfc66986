// Stand-in for the Paper/Bukkit server API (not the real server): how a player interacted (PlayerInteractEvent).
package org.bukkit.event.block;

public enum Action {
    /**
     * No air clicks here, unlike Bukkit.
     */
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, PHYSICAL
}
