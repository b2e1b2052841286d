// Stand-in for Minecraft's Entity (host API, not served by any registry): an id, a level, a position and
// the state the mod's protection rules read.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

public class Entity {
    private static int nextId;
    private final int id = ++nextId;
    private final Level level;
    private final List<Entity> passengers = new ArrayList<>();
    public double x;
    public double y;
    public double z;
    public int tickCount;
    public String customName;
    public Entity vehicle;
    public int remainingFireTicks;
    public boolean inWater;

    public Entity(Level level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Only counts ticks and lowers fire time; Minecraft's tick also deals burn damage.
     */
    public void tick() {
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    public int getId() { return id; }
    public Level level() { return level; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isPassenger() { return vehicle != null; }
    public List<Entity> getPassengers() { return passengers; }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public boolean isInWaterOrBubble() { return inWater; }

    /**
     * Gives a double here; Minecraft's distanceTo returns a float.
     */
    public double distanceTo(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
