/*
 * Checks each tick of the targeted display link block entity against the runtime and skips the
 * whole tick when the runtime says to.
 */
package fun.pridafen.optimizer.mixin;

import fun.pridafen.optimizer.GuardianV09Runtime;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo keeps loading from failing when the target class is absent.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.redstone.displayLink.DisplayLinkBlockEntity", remap = false)
public abstract class CreateDisplayLinkPoweredFastPathMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void guardian$poweredDisplayLinkFastPath(final CallbackInfo ci) {
        // At runtime this is the target instance, passed over untyped.
        if (GuardianV09Runtime.shouldSkipPoweredDisplayLink(this)) {
            ci.cancel();
        }
    }
}
