// Stand-in for the Paper/Bukkit server API (not the real server): a block's material plus its states.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();
    String getAsString();
    BlockData clone();
}
