// Stand-in for Ponder's VirtualRenderHelper: the model data of virtual (preview) blocks.
package net.createmod.ponder.render;

import net.neoforged.neoforge.client.model.data.ModelData;

public final class VirtualRenderHelper {
    public static final ModelData VIRTUAL_DATA = new ModelData();

    private VirtualRenderHelper() {}
}
