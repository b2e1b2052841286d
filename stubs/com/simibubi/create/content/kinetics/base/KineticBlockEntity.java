// Stand-in for Create's KineticBlockEntity (another mod, not served by any registry): a plain Create block
// entity for the monitor to count.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    public KineticBlockEntity(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }
}
