// Stand-in for the Fluid Interface mod's block entity: it connects to the fluid handler of the
// block entity below it.
package com.adonis.fluid.block.FluidInterface;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidInterfaceBlockEntity extends BlockEntity {
    public FluidInterfaceBlockEntity(BlockPos pos, BlockState state) {
        super("fluid:fluid_interface", pos, state);
    }

    public BlockEntity getTargetBlockEntity() {
        return level == null ? null : level.getBlockEntity(worldPosition.below());
    }

    public IFluidHandler getTargetFluidHandler() {
        return getTargetBlockEntity() instanceof IFluidHandler handler ? handler : null;
    }
}
