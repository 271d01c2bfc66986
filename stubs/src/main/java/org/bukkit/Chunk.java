// Stand-in for the Paper/Bukkit server API (not the real server): a 16x16 column of a world.
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
}
