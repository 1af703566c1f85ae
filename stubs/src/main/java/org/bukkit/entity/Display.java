// Stand-in for Paper's API (org.bukkit.entity.Display), used because the real API is not served here.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    public Display(Location location) {
        super(location);
    }

    public enum Billboard { CENTER }

    public void setBillboard(Billboard billboard) {
    }

    public void setInterpolationDelay(int ticks) {
    }

    public void setInterpolationDuration(int ticks) {
    }

    public void setShadowRadius(float radius) {
    }

    public void setShadowStrength(float strength) {
    }

    public void setViewRange(float range) {
    }

    public void setTransformation(Transformation transformation) {
    }
}
