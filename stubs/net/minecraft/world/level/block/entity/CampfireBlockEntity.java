// Stand-in for Minecraft's CampfireBlockEntity (host API, not served by any registry): four cooking slots.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends BlockEntity {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    private final int[] cookingProgress = new int[4];

    public CampfireBlockEntity(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    public static void cookTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {
        for (int i = 0; i < campfire.items.size(); i++) {
            // Progress wraps at 600 with no output; Minecraft drops the cooked item instead.
            if (!campfire.items.get(i).isEmpty()) campfire.cookingProgress[i] = (campfire.cookingProgress[i] + 1) % 600;
        }
    }
}
