// Stand-in for the Paper/Bukkit server API (not the real server): an immutable rotation in radians (armor stand poses).
package org.bukkit.util;

public class EulerAngle {
    public static final EulerAngle ZERO = new EulerAngle(0, 0, 0);
    private final double x, y, z;

    public EulerAngle(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public EulerAngle setX(double v) { return new EulerAngle(v, y, z); }
    public EulerAngle setY(double v) { return new EulerAngle(x, v, z); }
    public EulerAngle setZ(double v) { return new EulerAngle(x, y, v); }
    public EulerAngle add(double dx, double dy, double dz) { return new EulerAngle(x + dx, y + dy, z + dz); }
    public EulerAngle subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }

    @Override public boolean equals(Object o) { return o instanceof EulerAngle e && e.x == x && e.y == y && e.z == z; }
    @Override public int hashCode() { return Double.hashCode(x) ^ 31 * Double.hashCode(y) ^ 961 * Double.hashCode(z); }
    @Override public String toString() { return "EulerAngle{" + x + "," + y + "," + z + "}"; }
}
