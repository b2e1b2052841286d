// Stand-in for Minecraft's BrewingStandBlockEntity (host API, not served by any registry): slots 0-2 bottles,
// 3 ingredient, 4 fuel; an ingredient starts a 400-tick brew.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlockEntity extends BlockEntity {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(5, ItemStack.EMPTY));
    int brewTime;

    public BrewingStandBlockEntity(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        if (stand.brewTime > 0) stand.brewTime--;
        else if (!stand.items.get(3).isEmpty()) stand.brewTime = 400;
    }
}
