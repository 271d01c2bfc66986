// Stand-in for the Paper/Bukkit server API (not the real server): marker for classes holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
