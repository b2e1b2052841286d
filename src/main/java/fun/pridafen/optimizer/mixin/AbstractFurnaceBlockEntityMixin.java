/*
 * Lets a central optimizer veto each server tick of a furnace-type block entity, so that when it
 * says skip, none of the vanilla tick body runs for that tick.
 */
package fun.pridafen.optimizer.mixin;

import fun.pridafen.optimizer.GuardianVanillaBlockEntityOptimizer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the callback when the optimizer reports that the furnace can be skipped.
 */
@Mixin(value = AbstractFurnaceBlockEntity.class, remap = false)
public abstract class AbstractFurnaceBlockEntityMixin {
    /**
     * The handler is static because serverTick is static, and it repeats that method's parameters
     * before the CallbackInfo; without cancellable the cancel has no effect.
     */
    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void guardian$skipIdle(
            Level level,
            BlockPos pos,
            BlockState state,
            AbstractFurnaceBlockEntity blockEntity,
            CallbackInfo callbackInfo
    ) {
        if (GuardianVanillaBlockEntityOptimizer.shouldSkipFurnace(blockEntity)) {
            // Returns from serverTick before its first line.
            callbackInfo.cancel();
        }
    }
}
