// Stand-in for Create's BeltBlock: a belt segment with its part and the direction it runs.
package com.simibubi.create.content.kinetics.belt;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class BeltBlock extends Block {
    public static final EnumProperty<BeltPart> PART = EnumProperty.create("part", BeltPart.class);
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("horizontal_facing", Direction.class);

    public BeltBlock(ResourceLocation id) {
        super(id);
    }

    @Override
    protected void createBlockStateDefinition(Map<Property<?>, Comparable<?>> values) {
        values.put(PART, BeltPart.START);
        values.put(HORIZONTAL_FACING, Direction.EAST);
    }

    public static BlockPos nextSegmentPosition(BlockState state, BlockPos pos, boolean forward) {
        BeltPart part = state.getValue(PART);
        if (forward && part == BeltPart.END || !forward && part == BeltPart.START) return null;
        Direction facing = state.getValue(HORIZONTAL_FACING);
        int sign = forward ? 1 : -1;
        // Moves only along the facing, where Create also steps a sloped or vertical belt up or
        // down.
        return pos.offset(facing.getStepX() * sign, facing.getStepY() * sign, facing.getStepZ() * sign);
    }
}
