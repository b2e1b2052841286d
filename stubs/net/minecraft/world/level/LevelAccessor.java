// Stand-in for Minecraft's LevelAccessor (host API, not served by any registry).
package net.minecraft.world.level;

public interface LevelAccessor {
    boolean isClientSide();
}
