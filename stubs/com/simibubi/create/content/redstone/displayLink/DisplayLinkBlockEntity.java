// Stand-in for Create's DisplayLinkBlockEntity (another mod, not served by any registry): refreshes its
// target every 100 ticks; the mod's display link mixin targets tick().
package com.simibubi.create.content.redstone.displayLink;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DisplayLinkBlockEntity extends BlockEntity {
    private int refreshTicks;
    public long refreshes;

    public DisplayLinkBlockEntity(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    public void tick() {
        if (++refreshTicks < 100) return;
        refreshTicks = 0;
        refreshes++;
    }
}
