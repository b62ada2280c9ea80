/*
 * Before DirectSubLevelSpawnBridge.remapHydraulicNbt runs, passes its context and port map to
 * FluidPortNbtRemap for fluid port remapping. Nothing is cancelled, so the original method still
 * runs afterwards.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.FluidPortNbtRemap;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge", remap = false)
public abstract class DirectSubLevelSpawnFluidMixin {
    @Inject(method = "remapHydraulicNbt", at = @At("HEAD"))
    private static void sableSchematics$remapFluidPorts(Object context, Map<?, ?> portMap, CallbackInfo info) {
        FluidPortNbtRemap.remap(context, portMap);
    }
}
