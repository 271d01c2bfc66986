package com.peldetec.elevator;

import com.peldetec.StealPeldetecPlugin;

import java.io.File;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The elevator is purely material based: any block of the configured type is a stop, and the next
 * one straight above or below (same X/Z) is where a jump or a sneak leads.
 */
public class ElevatorManager {
    private static final String KEY = "elevator.material";
    private static final Material DEFAULT_MATERIAL = Material.DIAMOND_BLOCK;

    private final StealPeldetecPlugin plugin;
    private Material elevatorMaterial = DEFAULT_MATERIAL;

    public ElevatorManager(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
        readMaterial();
    }

    public Material getElevatorMaterial() {
        return elevatorMaterial;
    }

    /**
     * Stores the material as given, without the checks readMaterial applies, and writes its name
     * to config.yml so a later load or restart keeps it. A null material throws on name().
     */
    public void setElevatorMaterial(Material material) {
        this.elevatorMaterial = material;
        plugin.getConfig().set(KEY, material.name());
        plugin.saveConfig();
    }

    /**
     * Re-reads only the elevator key from config.yml on disk (an admin may have edited it), so the
     * rest of the in-memory config is left alone.
     */
    public void load() {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (file.exists()) {
            // A file without the key yields null, which removes the key from the in-memory config,
            // so readMaterial then falls back to the default block.
            plugin.getConfig().set(KEY, YamlConfiguration.loadConfiguration(file).getString(KEY));
        }
        readMaterial();
    }

    private void readMaterial() {
        // Missing, unknown, non-block or AIR values fall back to the default block.
        Material material = Material.matchMaterial(plugin.getConfig().getString(KEY, DEFAULT_MATERIAL.name()));
        elevatorMaterial = material == null || !material.isBlock() || material == Material.AIR ? DEFAULT_MATERIAL : material;
    }

    public boolean isElevatorBlock(Location location) {
        return location != null && location.getWorld() != null && location.getBlock().getType() == elevatorMaterial;
    }

    /**
     * The nearest elevator block above (up) or below that has two passable blocks on top of it for
     * the player to stand in; elevator blocks without that room are skipped. Null when none.
     */
    public Location findElevator(Location from, boolean up) {
        if (from == null || from.getWorld() == null) return null;
        World world = from.getWorld();
        int x = from.getBlockX();
        int z = from.getBlockZ();
        int step = up ? 1 : -1;
        // The search starts one block past the origin, so the origin's own block is never
        // returned. Min height is inclusive and max height exclusive.
        for (int y = from.getBlockY() + step; y >= world.getMinHeight() && y < world.getMaxHeight(); y += step) {
            Block block = world.getBlockAt(x, y, z);
            if (block.getType() == elevatorMaterial && hasRoom(world, x, y, z)) {
                return block.getLocation();
            }
        }
        return null;
    }

    private boolean hasRoom(World world, int x, int y, int z) {
        // Space at or above the max height counts as free, so an elevator block one or two below
        // the top still has room.
        return (y + 1 >= world.getMaxHeight() || world.getBlockAt(x, y + 1, z).isPassable())
                && (y + 2 >= world.getMaxHeight() || world.getBlockAt(x, y + 2, z).isPassable());
    }
}
