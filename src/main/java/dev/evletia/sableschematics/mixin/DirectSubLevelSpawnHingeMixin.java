/*
 * Drives AbsoluteHingeDirectBridge through three stages of a direct sub-level spawn: begin when
 * spawnAndRegister starts, capture and strip hinge links when the raw template is placed, then
 * restore them in afterMapperRestore. begin takes no arguments, so the later calls work on state
 * the bridge keeps between them.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.AbsoluteHingeDirectBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge", remap = false)
public abstract class DirectSubLevelSpawnHingeMixin {
    @Inject(method = "spawnAndRegister", at = @At("HEAD"))
    private static void sable$beginStabilizerRestore(Object context, Object template, Object mappedEntities, CallbackInfo info) {
        // Runs at the head of spawnAndRegister, ahead of template placement and the mapper
        // restore.
        AbsoluteHingeDirectBridge.begin();
    }

    @Inject(method = "placeRawShipTemplate", at = @At("HEAD"))
    private static void sable$captureAndClearRawStabilizerLinks(Object context, Object template, int[] oldToNew, CallbackInfo info) {
        // Returns how many links were captured; only a positive count is logged.
        int captured = AbsoluteHingeDirectBridge.captureAndSanitize(template, oldToNew);
        if (captured > 0) {
            System.out.println("[Sable Schematics] Captured Absolute Kinematics hinge links for fresh-ship remap=" + captured);
        }
    }

    @Inject(method = "afterMapperRestore", at = @At("HEAD"))
    private static void sable$restoreStabilizerLinks(Object context, CallbackInfo info) {
        // Zero restored links is the quiet case and logs nothing.
        int restored = AbsoluteHingeDirectBridge.restoreFromActive(context);
        if (restored > 0) {
            System.out.println("[Sable Schematics] Restored Absolute Kinematics hinge links=" + restored);
        }
    }
}
