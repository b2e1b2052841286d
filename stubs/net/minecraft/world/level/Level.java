// Stand-in for Minecraft's Level (host API, not served by any registry): entities and players at positions.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class Level implements LevelAccessor {
    protected final List<Entity> entities = new ArrayList<>();
    private final String dimension;

    public Level(String dimension) {
        this.dimension = dimension;
    }

    public String dimension() { return dimension; }
    @Override
    public boolean isClientSide() { return false; }

    /** The nearest player within distance of the entity (any distance when negative), or null. */
    public Player getNearestPlayer(Entity entity, double distance) {
        Player nearest = null;
        for (Entity candidate : entities) {
            if (!(candidate instanceof Player player) || player == entity) continue;
            double d = player.distanceTo(entity);
            if ((distance < 0 || d < distance) && (nearest == null || d < nearest.distanceTo(entity))) nearest = player;
        }
        return nearest;
    }
}
