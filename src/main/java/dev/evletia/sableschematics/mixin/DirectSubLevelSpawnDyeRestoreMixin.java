/*
 * At the head of afterMapperRestore, asks DyeableRopeColorBridge to reapply rope colours for the
 * active spawn context; the matching capture call comes from the PhotomancySidecarBridge.capture
 * hook.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.DyeableRopeColorBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge", remap = false)
public abstract class DirectSubLevelSpawnDyeRestoreMixin {
    @Inject(method = "afterMapperRestore", at = @At("HEAD"))
    private static void sable$restoreDyeableRopeColors(Object context, CallbackInfo info) {
        DyeableRopeColorBridge.restoreActive(context);
    }
}
