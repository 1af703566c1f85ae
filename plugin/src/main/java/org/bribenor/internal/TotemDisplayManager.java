/*
 * Shows a short animated item in front of one player, visible only to that player. The item
 * display spawns hidden by default and is then shown only to its owner. The entity and its
 * repeating task are stored per player, and a new display replaces the old one. Each tick the task
 * moves the display in front of the player's eyes, changes its scale and rotation, and removes it
 * after the set number of ticks or when the player leaves, dies or changes world. The map is a
 * plain HashMap, so all calls are expected on the server thread.
 */
package org.bribenor.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.bribenor.veraTotems;

/**
 * Spawns a temporary client-visible totem item in front of a player and animates
 * its rotation, size, and position until the display expires.
 */
public final class TotemDisplayManager {

  /**
   * Lifetime in ticks, about 1.2 seconds at 20 ticks per second.
   */
  private static final int DISPLAY_TICKS = 24;

  /**
   * Distance in blocks ahead of the eyes along the view direction.
   */
  private static final double FORWARD_DISTANCE = 1.35D;

  private final veraTotems plugin;

  /**
   * Holds at most one display and one task per player.
   */
  private final Map<UUID, DisplayEntry> displays;

  public TotemDisplayManager(veraTotems plugin) {
    this.plugin = plugin;
    this.displays = new HashMap<>();
  }

  /**
   * Shows a temporary totem display that only the given player can see.
   *
   * @param player the protected player
   * @param item  the activated totem item
   */
  public void showDisplay(Player player, ItemStack item) {
    if (player == null || item == null || item.getType().isAir()) {
      return;
    }

    UUID playerId = player.getUniqueId();
    // Removing first ends any earlier animation before its entry is overwritten.
    removeDisplay(playerId);

    ItemStack displayItem = item.clone();
    displayItem.setAmount(1);
    Location spawnLocation = computeDisplayLocation(player, 0.0D);
    // The consumer configures the entity before it enters the world, so it is already hidden when
    // spawned.
    ItemDisplay display = player.getWorld().spawn(spawnLocation, ItemDisplay.class,
        itemDisplay -> {
          itemDisplay.setItemStack(displayItem);
          itemDisplay.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.GUI);
          itemDisplay.setBillboard(Display.Billboard.CENTER);
          itemDisplay.setInterpolationDelay(0);
          // A one-tick interpolation smooths the transformation that changes on every tick.
          itemDisplay.setInterpolationDuration(1);
          itemDisplay.setShadowRadius(0.0F);
          itemDisplay.setShadowStrength(0.0F);
          itemDisplay.setViewRange(1.0F);
          itemDisplay.setGravity(false);
          itemDisplay.setInvulnerable(true);
          // Not persistent, so a display left after a crash or unload is not saved with the chunk.
          itemDisplay.setPersistent(false);
          itemDisplay.setSilent(true);
          itemDisplay.setVisibleByDefault(false);
        });

    // Makes the display visible to its owner only.
    player.showEntity(this.plugin, display);

    BukkitTask task = Bukkit.getScheduler().runTaskTimer(this.plugin, new Runnable() {
      private int tick;

      @Override
      public void run() {
        DisplayEntry entry = TotemDisplayManager.this.displays.get(playerId);

        // Guards against an old task running after its entry was replaced by a newer display.
        if (entry == null || entry.getDisplay() != display) {
          return;
        }

        if (!player.isOnline() || player.isDead() || !display.isValid()
            || player.getWorld() != display.getWorld()) {
          TotemDisplayManager.this.removeDisplay(playerId);
          return;
        }

        // Ticks 0 to 23 animate; at tick 24 the display is removed.
        if (this.tick >= DISPLAY_TICKS) {
          TotemDisplayManager.this.removeDisplay(playerId);
          return;
        }

        double progress = this.tick / (double) DISPLAY_TICKS;
        animateDisplay(player, display, progress);
        this.tick++;
      }
    }, 0L, 1L);

    // Stored after scheduling; the first run happens on a later tick, so the entry exists by then.
    this.displays.put(playerId, new DisplayEntry(display, task));
  }

  /**
   * Removes the temporary display associated with a player.
   *
   * @param playerId the player's unique identifier
   */
  public void removeDisplay(UUID playerId) {
    DisplayEntry entry = this.displays.remove(playerId);

    if (entry == null) {
      return;
    }

    BukkitTask task = entry.getTask();

    if (task != null && !task.isCancelled()) {
      task.cancel();
    }

    ItemDisplay display = entry.getDisplay();

    if (display != null && display.isValid()) {
      display.remove();
    }
  }

  /**
   * Clears all active temporary totem displays.
   */
  public void clear() {
    // Copies the keys first because removeDisplay() changes the map during the loop.
    UUID[] playerIds = this.displays.keySet().toArray(UUID[]::new);

    for (UUID playerId : playerIds) {
      removeDisplay(playerId);
    }

    this.displays.clear();
  }

  private void animateDisplay(Player player, ItemDisplay display, double progress) {
    Location targetLocation = computeDisplayLocation(player, progress);
    display.teleport(targetLocation);

    // Scale goes from 0.2 at the start to 1.1 at progress 0.5 (sin = 1) and back toward 0.2.
    float scale = 0.20F + (float) Math.sin(Math.PI * progress) * 0.90F;
    // Progress 1 would be 5π, or 2.5 turns; the last frame, at 23/24, reaches about 4.79π.
    float angle = (float) (progress * Math.PI * 5.0D);
    Quaternionf leftRotation = new Quaternionf()
        .rotateY(angle)
        .rotateZ(angle * 0.20F);

    display.setTransformation(new Transformation(
        new Vector3f(0.0F, 0.0F, 0.0F),
        leftRotation,
        new Vector3f(scale, scale, scale),
        new Quaternionf()));
  }

  private Location computeDisplayLocation(Player player, double progress) {
    Location eyeLocation = player.getEyeLocation();
    Vector forward = eyeLocation
        .getDirection()
        .normalize()
        .multiply(FORWARD_DISTANCE);
    // The vertical offset is -0.15 at the start and end and -0.03 at the midpoint.
    double verticalWave = -0.15D + (Math.sin(Math.PI * progress) * 0.12D);

    return eyeLocation.add(forward).add(0.0D, verticalWave, 0.0D);
  }

  private record DisplayEntry(ItemDisplay display, BukkitTask task) {

    /**
     * Returns the active item display entity.
     *
     * @return the display entity
     */
    public ItemDisplay getDisplay() {
      return this.display;
    }

    /**
     * Returns the repeating animation task.
     *
     * @return the animation task
     */
    public BukkitTask getTask() {
      return this.task;
    }
  }
}
