package dev.evletia.sableschematics.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The Sable queries a capture needs: which ships meet a selection, and where each one's blocks
 * stand in its plot and in the world.
 */
public final class SableBridge {
    private SableBridge() {}

    /**
     * Inclusive block bounds.
     */
    public record ShipBounds(BlockPos min, BlockPos max) {
    }

    /**
     * The selection's blocks span from min to max + 1 on every axis. A level without a Sable
     * container has no ships.
     */
    public static Iterable<SubLevel> intersecting(ServerLevel level, BlockPos min, BlockPos max) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return List.of();
        return container.queryIntersecting(new BoundingBox3d(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1));
    }

    public static ShipBounds plotBounds(SubLevel ship) {
        BoundingBox3ic box = ship.getPlot().getBoundingBox();
        return new ShipBounds(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()));
    }

    /**
     * The floored minimum corner of the ship's world bounding box, the same corner that
     * DirectSubLevelSpawnBridge.captureShipMetadata measures the pose position from.
     */
    public static BlockPos snappedWorldAnchor(SubLevel ship) {
        BoundingBox3dc box = ship.boundingBox();
        return new BlockPos((int) Math.floor(box.minX()), (int) Math.floor(box.minY()), (int) Math.floor(box.minZ()));
    }
}
