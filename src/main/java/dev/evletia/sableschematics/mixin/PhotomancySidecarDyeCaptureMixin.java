/*
 * At the head of PhotomancySidecarBridge.capture, records dyeable rope colours by passing the
 * level, sidecar and holder to DyeableRopeColorBridge; the from and to arguments are unused. The
 * colours are reapplied later by restoreActive from afterMapperRestore.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.DyeableRopeColorBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.evletia.sableschematics.compat.PhotomancySidecarBridge", remap = false)
public abstract class PhotomancySidecarDyeCaptureMixin {
    @Inject(method = "capture", at = @At("HEAD"))
    private static void sable$captureDyeableRopeColors(Object level, Object from, Object to, Object sidecar,
                                                       Object holder, CallbackInfo info) {
        DyeableRopeColorBridge.capture(level, sidecar, holder);
    }
}
