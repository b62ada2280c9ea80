// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod and
// its tests name.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = get("air");
    public static final Block STONE = get("stone");
    public static final Block STRUCTURE_VOID = get("structure_void");
    public static final Block CHEST = get("chest");
    public static final Block LADDER = get("ladder");

    private Blocks() {}

    /**
     * Looks each block up in the registry, whereas Minecraft's Blocks registers them itself.
     */
    private static Block get(String path) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(path));
    }
}
