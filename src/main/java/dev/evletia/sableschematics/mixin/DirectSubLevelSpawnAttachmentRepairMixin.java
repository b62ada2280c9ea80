/*
 * Hooks the head of DirectSubLevelSpawnBridge.afterMapperRestore and hands its context to the
 * attachment repair step, which therefore runs before the method's own body.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.AttachmentPostRestoreRepair;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge", remap = false)
public abstract class DirectSubLevelSpawnAttachmentRepairMixin {
    @Inject(method = "afterMapperRestore", at = @At("HEAD"))
    private static void sable$replayLadders(Object context, CallbackInfo info) {
        // The untyped context is passed straight through without checks.
        AttachmentPostRestoreRepair.repairActive(context);
    }
}
