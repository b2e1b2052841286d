// Stand-in for Minecraft's Player (host API, not served by any registry).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final Inventory inventory = new Inventory();
    private final String name;

    public Player(Level level, String name, double x, double y, double z) {
        super(level, x, y, z);
        this.name = name;
    }

    public Inventory getInventory() { return inventory; }
    public String getName() { return name; }
}
