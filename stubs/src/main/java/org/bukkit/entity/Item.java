// Stand-in for the Paper/Bukkit server API (not the real server): an item lying in the world.
package org.bukkit.entity;

public interface Item extends Entity {
}
