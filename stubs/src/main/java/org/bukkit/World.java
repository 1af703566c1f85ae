// Stand-in for Paper's API (org.bukkit.World), used because the real API is not served here.
// It prints a line for each sound, particle, dropped item and entity.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public final class World {
    private final String name;
    private final Consumer<String> out;

    public World(String name, Consumer<String> out) {
        this.name = name;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public void print(String line) {
        out.accept(line);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        try {
            // Needs a public constructor that takes a Location, so other entity classes fail with
            // IllegalArgumentException; Bukkit spawns any spawnable entity class.
            T entity = type.getConstructor(Location.class).newInstance(location.clone());
            setup.accept(entity);
            print("[world] " + type.getSimpleName() + " appeared at " + location);
            return entity;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        print("[world] sound " + sound + " (volume " + volume + ", pitch " + pitch + ") at " + location);
    }

    public void spawnParticle(Particle particle, Location location, int count,
            double offsetX, double offsetY, double offsetZ, double speed) {
        if (particle.getDataType() != Void.class) {
            throw new IllegalArgumentException("Particle " + particle + " needs data of type " + particle.getDataType().getSimpleName());
        }
        print("[world] particle " + particle + " x" + count + " at " + location);
    }

    /**
     * Returns nothing; Bukkit's dropItemNaturally returns the dropped Item.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        print("[world] dropped " + item.getType() + " x" + item.getAmount() + " at " + location);
    }
}
