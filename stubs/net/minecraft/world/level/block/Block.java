// Stand-in for Minecraft's net.minecraft.world.level.block.Block. Any block id is known by name;
// a block holds the properties of its default state.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private static final Set<String> ENTITY_BLOCKS = Set.of("minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel", "create:schematicannon");
    private final String id;
    private BlockState defaultState;

    public Block(ResourceLocation id) {
        this.id = id.toString();
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        createBlockStateDefinition(values);
        this.defaultState = new BlockState(this, values);
    }

    /** Subclasses add their properties with the default values here. */
    protected void createBlockStateDefinition(Map<Property<?>, Comparable<?>> values) {
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /**
     * Decided by a fixed id list here; in Minecraft a state has a block entity when its block
     * implements EntityBlock.
     */
    public boolean hasBlockEntity() {
        return ENTITY_BLOCKS.contains(id);
    }

    public BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    public static <T extends Block> T register(String id, T block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.parse(id), block);
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
