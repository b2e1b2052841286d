/*
 * Puts a per-call gate in front of the citizen item pickup routine, so the runtime can cancel a
 * pickup scan before it starts.
 */
package fun.pridafen.optimizer.mixin;

import fun.pridafen.optimizer.GuardianV08Runtime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.minecolonies.core.util.citizenutils.CitizenItemUtils", remap = false)
public abstract class MineColoniesCitizenItemPickupMixin {
    /**
     * The handler leaves out the target's parameters, so the skip check gets no arguments and
     * cannot tell which citizen is scanning.
     */
    @Inject(method = "pickupItems", at = @At("HEAD"), cancellable = true)
    private static void guardian$budgetPickupScan(final CallbackInfo ci) {
        if (GuardianV08Runtime.shouldSkipMineColoniesItemPickupScan()) {
            ci.cancel();
        }
    }
}
