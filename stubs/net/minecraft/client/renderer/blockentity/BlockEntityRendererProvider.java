// Stand-in for Minecraft's BlockEntityRendererProvider.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRendererProvider {
    class Context {
    }
}
