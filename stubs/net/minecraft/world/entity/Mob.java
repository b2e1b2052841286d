// Stand-in for Minecraft's Mob (host API, not served by any registry).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.world.level.Level;

public class Mob extends Entity {
    private final Collection<String> activeEffects = new ArrayList<>();
    public Entity target;
    public boolean persistenceRequired;
    public float maxHealth = 20.0F;

    public Mob(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public Entity getTarget() { return target; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public float getMaxHealth() { return maxHealth; }
    /**
     * Effects are plain strings here, not MobEffectInstance objects as in Minecraft.
     */
    public Collection<String> getActiveEffects() { return activeEffects; }
}
