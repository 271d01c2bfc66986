// Stand-in server (not the real server): a view of one position of a StandinWorld (equal when world and position are).
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x, y, z;

    public StandinBlock(StandinWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.data(x, y, z).getMaterial(); }
    @Override public void setType(Material type) { setType(type, true); }
    @Override public void setType(Material type, boolean applyPhysics) { world.setData(x, y, z, new StandinBlockData(type)); }
    @Override public BlockData getBlockData() { return world.data(x, y, z).clone(); }
    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }
    @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.setData(x, y, z, (StandinBlockData) data.clone()); }
    @Override public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face, 1); }
    @Override public Block getRelative(BlockFace face, int d) { return getRelative(face.getModX() * d, face.getModY() * d, face.getModZ() * d); }
    @Override public boolean isPassable() { return !getType().isSolid(); }

    @Override public BlockState getState() {
        StandinBlockData snapshot = world.data(x, y, z);
        return new BlockState() {
            @Override public Material getType() { return snapshot.getMaterial(); }
            @Override public boolean update(boolean force, boolean applyPhysics) {
                if (!force && getType() != StandinBlock.this.getType()) return false;
                world.setData(x, y, z, snapshot);
                return true;
            }
        };
    }

    @Override public boolean equals(Object o) { return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return ((y * 31 + x) * 31 + z) * 31 + world.hashCode(); }
    @Override public String toString() { return "Block{" + world.getName() + " " + x + " " + y + " " + z + " " + world.data(x, y, z).getAsString() + "}"; }
}
