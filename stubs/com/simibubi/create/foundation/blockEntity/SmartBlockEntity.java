// Stand-in for Create's SmartBlockEntity.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    protected SmartBlockEntity(String typeId, BlockPos pos, BlockState state) {
        super(typeId, pos, state);
    }

    /**
     * Does nothing here; Create's version ticks its behaviours.
     */
    public void tick() {
    }
}
