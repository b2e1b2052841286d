// Stand-in for Minecraft's AbstractFurnaceBlockEntity (host API, not served by any registry): slot 0 input,
// 1 fuel, 2 result; a lit furnace with input cooks.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity {
    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(3, ItemStack.EMPTY));
    int litTime;
    int cookingProgress;

    protected AbstractFurnaceBlockEntity(Level level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        if (furnace.litTime > 0) furnace.litTime--;
        boolean hasInput = !furnace.items.get(0).isEmpty();
        // Any fuel gives a fixed 1600 lit ticks and stays in place, and finished cooks yield
        // nothing, unlike Minecraft.
        if (furnace.litTime == 0 && hasInput && !furnace.items.get(1).isEmpty()) furnace.litTime = 1600;
        if (furnace.litTime > 0 && hasInput) furnace.cookingProgress = (furnace.cookingProgress + 1) % 200;
        else if (furnace.cookingProgress > 0) furnace.cookingProgress = Math.max(0, furnace.cookingProgress - 2);
    }
}
