// Stand-in for Minecraft's BlockEntity (host API, not served by any registry).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final Level level;
    private final BlockPos worldPosition;
    private final BlockState blockState;

    /**
     * Takes the level here; Minecraft sets it later through setLevel.
     */
    public BlockEntity(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.worldPosition = pos;
        this.blockState = state;
    }

    public Level getLevel() { return level; }
    public BlockState getBlockState() { return blockState; }
}
