// Stand-in for the Paper/Bukkit server API (not the real server): a mutable 3D vector.
package org.bukkit.util;

/**
 * Bukkit's Vector has many more operations, such as add and dot, that this stub lacks; the ones
 * here change this vector and return it, as Bukkit's do.
 */
public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() { }
    public Vector(int x, int y, int z) { this((double) x, y, z); }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vector setY(int v) { y = v; return this; }
    public Vector setY(double v) { y = v; return this; }

    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(int m) { return multiply((double) m); }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double lengthSquared() { return x * x + y * y + z * z; }
    public double length() { return Math.sqrt(lengthSquared()); }
    public Vector normalize() { double l = length(); x /= l; y /= l; z /= l; return this; }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new Error(e); }
    }

    @Override public boolean equals(Object o) {
        return o instanceof Vector v && Math.abs(x - v.x) < 1e-6 && Math.abs(y - v.y) < 1e-6 && Math.abs(z - v.z) < 1e-6;
    }

    @Override public int hashCode() {
        return 7 * Long.hashCode(Double.doubleToLongBits(x)) ^ 31 * Long.hashCode(Double.doubleToLongBits(y)) ^ Long.hashCode(Double.doubleToLongBits(z));
    }

    @Override public String toString() { return x + "," + y + "," + z; }
}
