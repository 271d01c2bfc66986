// Stand-in for the Paper/Bukkit server API (not the real server): a snapshot of a block that can be written back.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    Block getBlock();
    Location getLocation();
    Material getType();
    BlockData getBlockData();
    boolean update(boolean force, boolean applyPhysics);
}
