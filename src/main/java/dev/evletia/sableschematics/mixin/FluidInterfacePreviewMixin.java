/*
 * Makes a fluid interface block entity report no target fluid handler while it sits in a preview
 * world. In any other world the original lookup runs. @Pseudo lets the mixin be skipped when the
 * target class is not loaded.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.PreviewWorldCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.adonis.fluid.block.FluidInterface.FluidInterfaceBlockEntity", remap = false)
public abstract class FluidInterfacePreviewMixin {
    @Inject(method = "getTargetFluidHandler()Lnet/neoforged/neoforge/fluids/capability/IFluidHandler;", at = @At("HEAD"), cancellable = true)
    private void sable$noLiveFluidConnectionInPreview(CallbackInfoReturnable<Object> cir) {
        if (PreviewWorldCompat.isPreview(this)) {
            // Preview-only block entities get no live fluid connection.
            cir.setReturnValue(null);
        }
    }
}
