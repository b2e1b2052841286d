// Stand-in for Create's FunnelBlockEntity (another mod, not served by any registry): extracts when its
// cooldown runs out; the mod's funnel mixin targets tick().
package com.simibubi.create.content.logistics.funnel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class FunnelBlockEntity extends BlockEntity {
    private int extractionCooldown;
    public long extractions;

    public FunnelBlockEntity(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    public void tick() {
        if (extractionCooldown > 0) {
            extractionCooldown--;
            return;
        }
        extractions++;
        extractionCooldown = 8;
    }
}
