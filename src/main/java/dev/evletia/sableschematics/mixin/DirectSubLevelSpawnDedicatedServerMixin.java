/*
 * Replaces DirectSubLevelSpawnBridge.subLevelContainer outright with a lookup through
 * DedicatedServerContainerAccess. A reflection failure becomes an IllegalStateException, so the
 * spawn stops rather than going on without a container.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.DedicatedServerContainerAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge")
public abstract class DirectSubLevelSpawnDedicatedServerMixin {
    @Inject(method = "subLevelContainer", at = @At("HEAD"), cancellable = true)
    private static void sable$dedicatedSafeSubLevelContainer(Object context, CallbackInfoReturnable<Object> cir) {
        try {
            // The return value is set on every call, so the bridge's original body never runs.
            cir.setReturnValue(DedicatedServerContainerAccess.get(context));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Unable to access Sable server sub-level container without client classes", exception);
        }
    }
}
