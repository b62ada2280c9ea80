// Stand-in for Copycats+'s MultiStateCopycatBlock: a copycat block holding several materials; a
// rotation or mirror is recorded on the state as its own property.
package com.copycatsplus.copycats.foundation.copycat.multistate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class MultiStateCopycatBlock extends Block {
    public static final EnumProperty<Rotation> ROTATION = EnumProperty.create("rotation", Rotation.class);
    public static final EnumProperty<Mirror> MIRROR = EnumProperty.create("mirror", Mirror.class);

    protected MultiStateCopycatBlock(ResourceLocation id) {
        super(id);
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(MIRROR, mirror);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(ROTATION, rotation);
    }
}
