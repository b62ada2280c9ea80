/*
 * Before Create renders each Schematicannon, VisualMontageClientVisuals draws the landed rough
 * montage blocks for that cannon. A one-time log line is written the first time any render reports
 * at least one block.
 */
package dev.evletia.sableschematics.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity;

import dev.evletia.sableschematics.restore.VisualMontageClientVisuals;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.content.schematics.cannon.SchematicannonRenderer")
public abstract class SchematicannonRendererMixin {
    /**
     * The flag is static, so the message appears once per game run no matter how many cannons
     * render.
     */
    @Unique
    private static boolean sable$roughRendererLogged;

    /**
     * The hook injects at HEAD without cancelling, so the extra blocks are drawn first and
     * Create's own rendering still follows.
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/schematics/cannon/SchematicannonBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V", at = @At("HEAD"))
    private void sable$renderLandedRoughBlocks(
            SchematicannonBlockEntity cannon,
            float partialTicks,
            PoseStack ms,
            MultiBufferSource bufferSource,
            int light,
            int overlay,
            CallbackInfo ci
    ) {
        int count = VisualMontageClientVisuals.render(cannon, ms, bufferSource, light, overlay);
        if (count > 0 && !sable$roughRendererLogged) {
            sable$roughRendererLogged = true;
            System.out.println("[Sable Schematics] Client rough montage renderer active blocks=" + count);
        }
    }
}
