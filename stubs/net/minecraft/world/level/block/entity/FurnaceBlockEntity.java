// Stand-in for Minecraft's FurnaceBlockEntity (host API, not served by any registry).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }
}
