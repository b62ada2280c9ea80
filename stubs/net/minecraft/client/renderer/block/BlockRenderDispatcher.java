// Stand-in for Minecraft's BlockRenderDispatcher: there is no renderer here; it records each block
// it was asked to draw, with the pose stack's offset at that moment.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    public record Drawn(BlockState state, double x, double y, double z) {}

    public final List<Drawn> drawn = new ArrayList<>();

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay, ModelData modelData, RenderType renderType) {
        double[] offset = poseStack.offset();
        drawn.add(new Drawn(state, offset[0], offset[1], offset[2]));
    }
}
