// Stand-in for Paper's API (org.bukkit.util.Vector), used because the real API is not served here.
package org.bukkit.util;

public final class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector normalize() {
        double length = Math.sqrt(x * x + y * y + z * z);
        // A zero vector stays zero; Bukkit's normalize gives NaN components.
        return multiply(length == 0 ? 0 : 1 / length);
    }

    public Vector multiply(double factor) {
        x *= factor;
        y *= factor;
        z *= factor;
        return this;
    }
}
