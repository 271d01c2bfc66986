// Stand-in for the Paper/Bukkit server API (not the real server): a snapshot of a block that can be written back.
package org.bukkit.block;

import org.bukkit.Material;

public interface BlockState {
    Material getType();
    boolean update(boolean force, boolean applyPhysics);
}
