/*
 * Checks each funnel block entity tick against the runtime's powered-funnel test and returns early
 * when that test reports the funnel can be skipped.
 */
package fun.pridafen.optimizer.mixin;

import fun.pridafen.optimizer.GuardianV08Runtime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo lets this apply only where the funnel class exists.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.logistics.funnel.FunnelBlockEntity", remap = false)
public abstract class CreateFunnelPausedFastPathMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void guardian$pausedFunnelFastPath(final CallbackInfo ci) {
        if (GuardianV08Runtime.shouldSkipPoweredCreateFunnel(this)) {
            ci.cancel();
        }
    }
}
