// Stand-in for the Bukkit API (stubs/): a position (the stand-in has no worlds).
package org.bukkit;

/** A mutable position. */
public class Location implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    /** The block coordinate: the floor of x. */
    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    /** Moves this location by the given amounts and returns it. */
    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() {
        return new Location(x, y, z);
    }

    @Override
    public String toString() {
        return "Location{x=" + x + ",y=" + y + ",z=" + z + "}";
    }
}
