// Stand-in for Sable's SubLevelAssemblyHelper: moves the given blocks (with their block entities)
// into the plot of a new sub-level, the anchor onto the plot's center block, and poses the new
// sub-level where the blocks stood.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {}

    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, BoundingBox3ic bounds) {
        Pose3d pose = new Pose3d();
        pose.position().set(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        ServerSubLevel subLevel = (ServerSubLevel) SubLevelContainer.getContainer(level).allocateNewSubLevel(pose);
        BlockPos center = subLevel.getPlot().getCenterBlock();
        subLevel.logicalPose().rotationPoint().set(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5);
        List<BlockPos> moved = new ArrayList<>();
        for (BlockPos from : blocks) {
            BlockPos to = center.offset(from.subtract(anchor));
            BlockState state = level.getBlockState(from);
            BlockEntity blockEntity = level.getBlockEntity(from);
            level.setBlock(to, state, 2);
            if (blockEntity != null) {
                CompoundTag saved = blockEntity.saveWithId(null);
                level.setBlockEntity(BlockEntity.loadStatic(to, state, saved, null));
            }
            moved.add(from);
        }
        for (BlockPos from : moved) level.setBlock(from, Blocks.AIR.defaultBlockState(), 2);
        subLevel.updateBoundingBox();
        subLevel.updateLastPose();
        return subLevel;
    }
}
