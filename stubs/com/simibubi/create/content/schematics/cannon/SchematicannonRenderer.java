// Stand-in for Create's SchematicannonRenderer: there is no renderer here; Create draws the
// cannon and its flights through Flywheel, so renderSafe has nothing of its own to draw.
package com.simibubi.create.content.schematics.cannon;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public class SchematicannonRenderer extends SafeBlockEntityRenderer<SchematicannonBlockEntity> {
    public SchematicannonRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void renderSafe(SchematicannonBlockEntity blockEntity, float partialTicks, PoseStack ms, MultiBufferSource buffer, int light, int overlay) {
    }
}
