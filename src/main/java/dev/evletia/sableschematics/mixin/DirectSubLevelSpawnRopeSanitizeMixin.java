/*
 * Before the raw ship template is placed, strips stale rope runtime NBT from it, but only when
 * Photomancy is available, since the log states Photomancy then rebuilds the remapped rope
 * strands. Without Photomancy the template keeps its rope NBT untouched.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.RopeRuntimeNbtSanitizer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge", remap = false)
public abstract class DirectSubLevelSpawnRopeSanitizeMixin {
    @Inject(method = "placeRawShipTemplate", at = @At("HEAD"))
    private static void sable$clearRawRopeRuntimeNbt(Object originalLevel, Object template, int[] localToGlobal, CallbackInfo info) {
        if (!RopeRuntimeNbtSanitizer.photomancyAvailable()) {
            return;
        }
        // The count is the number of holders cleared; nothing is logged when it is zero.
        int cleared = RopeRuntimeNbtSanitizer.sanitizeTemplate(template);
        if (cleared > 0) {
            System.out.println("[Sable Schematics] Cleared stale raw Simulated rope runtime NBT holders=" + cleared
                    + "; Photomancy will rebuild remapped rope strands");
        }
    }
}
