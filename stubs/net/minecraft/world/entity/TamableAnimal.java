// Stand-in for Minecraft's TamableAnimal (host API, not served by any registry).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob {
    public TamableAnimal(Level level, double x, double y, double z) {
        super(level, x, y, z);
    }
}
