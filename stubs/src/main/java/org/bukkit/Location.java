// Stand-in for the Paper/Bukkit server API (not the real server): a position in a world, mutable like Bukkit's.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    /**
     * This holds the world strongly. Bukkit keeps a weak reference, and its getWorld throws once
     * that world is unloaded.
     */
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public void setWorld(World world) { this.world = world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return world.getBlockAt(this); }
    public Chunk getChunk() { return world.getChunkAt(this); }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }
    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }

    public double distanceSquared(Location o) {
        // A null location gets the "null world" message here. Bukkit reports a null location with
        // its own message.
        if (o == null || o.world == null || world == null) throw new IllegalArgumentException("Cannot measure distance to a null world");
        if (o.world != world) throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + o.world.getName());
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distance(Location o) { return Math.sqrt(distanceSquared(o)); }

    public Vector toVector() { return new Vector(x, y, z); }

    /** Unit vector the yaw/pitch point at (yaw 0 = +z, 90 = -x; pitch 90 = down). */
    public Vector getDirection() {
        double xz = Math.cos(Math.toRadians(pitch));
        return new Vector(-xz * Math.sin(Math.toRadians(yaw)), -Math.sin(Math.toRadians(pitch)), xz * Math.cos(Math.toRadians(yaw)));
    }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    @Override public boolean equals(Object obj) {
        if (!(obj instanceof Location o)) return false;
        return world == o.world && Double.doubleToLongBits(x) == Double.doubleToLongBits(o.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(o.y) && Double.doubleToLongBits(z) == Double.doubleToLongBits(o.z)
                && Float.floatToIntBits(yaw) == Float.floatToIntBits(o.yaw) && Float.floatToIntBits(pitch) == Float.floatToIntBits(o.pitch);
    }

    @Override public int hashCode() {
        int h = 3;
        h = 19 * h + (world != null ? world.hashCode() : 0);
        h = 19 * h + Long.hashCode(Double.doubleToLongBits(x));
        h = 19 * h + Long.hashCode(Double.doubleToLongBits(y));
        h = 19 * h + Long.hashCode(Double.doubleToLongBits(z));
        h = 19 * h + Float.floatToIntBits(pitch);
        return 19 * h + Float.floatToIntBits(yaw);
    }

    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}
