// Stand-in for Copycats+'s CopycatHalfLayerBlock: a transform goes through the transformable
// state and is rebuilt from the copycat half layer's own default state.
package com.copycatsplus.copycats.content.copycat.half_layer;

import com.copycatsplus.copycats.foundation.copycat.multistate.IMultiStateCopycatBlockEntity;
import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlock;
import com.simibubi.create.content.contraptions.StructureTransform;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class CopycatHalfLayerBlock extends MultiStateCopycatBlock {
    public static final ResourceLocation ID = ResourceLocation.parse("copycats:copycat_half_layer");

    public CopycatHalfLayerBlock(ResourceLocation id) {
        super(id);
    }

    public BlockState transform(BlockState state, StructureTransform transform) {
        return fromTransformableState(state, toTransformableState(state).transform(transform));
    }

    public static CopycatTransformableState toTransformableState(BlockState state) {
        return new CopycatTransformableState(state.getValues());
    }

    public static CopycatTransformableState toTransformableStorage(BlockState state, IMultiStateCopycatBlockEntity blockEntity) {
        return toTransformableState(state);
    }

    public static BlockState fromTransformableStorage(BlockState state, IMultiStateCopycatBlockEntity blockEntity, CopycatTransformableState transformed) {
        return fromTransformableState(state, transformed);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState fromTransformableState(BlockState state, CopycatTransformableState transformed) {
        BlockState result = BuiltInRegistries.BLOCK.get(ID).defaultBlockState();
        for (Map.Entry<Property<?>, Comparable<?>> entry : transformed.values().entrySet()) result = result.setValue((Property) entry.getKey(), (Comparable) entry.getValue());
        return result;
    }
}
