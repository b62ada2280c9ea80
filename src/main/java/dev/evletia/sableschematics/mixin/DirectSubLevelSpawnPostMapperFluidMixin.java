/*
 * Adds a fluid port repair pass at the head of DirectSubLevelSpawnBridge.afterMapperRestore;
 * unlike the other hooks on that method, it ignores the context and calls repairActive with no
 * arguments.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.FluidPortPostMapperRepair;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge", remap = false)
public abstract class DirectSubLevelSpawnPostMapperFluidMixin {
    @Inject(method = "afterMapperRestore", at = @At("HEAD"))
    private static void sableSchematics$repairFluidPortsAfterMapper(Object context, CallbackInfo info) {
        FluidPortPostMapperRepair.repairActive();
    }
}
