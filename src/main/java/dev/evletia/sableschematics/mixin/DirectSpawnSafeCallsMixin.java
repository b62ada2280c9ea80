/*
 * Hooks the start of the bridge's reflective call method so a one-argument allocateNewSubLevel
 * call goes through ServerSafeSableCalls; other names or argument counts run the bridge's own
 * code.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.ServerSafeSableCalls;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge", remap = false)
public abstract class DirectSpawnSafeCallsMixin {
    /**
     * cancellable lets setReturnValue end call immediately with the allocated result.
     */
    @Inject(method = "call", at = @At("HEAD"), cancellable = true)
    private static void sable$safeAllocation(Object target, String name, Object[] args,
                                             CallbackInfoReturnable<Object> cir) throws Throwable {
        if ("allocateNewSubLevel".equals(name) && args.length == 1) {
            cir.setReturnValue(ServerSafeSableCalls.allocate(target, args[0]));
        }
    }
}
