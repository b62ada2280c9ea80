// Stand-in for Sable's LevelPlot: the chunks of the level that hold one sub-level's blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class LevelPlot {
    protected final Level level;
    private final int originChunkX, originChunkZ, sizeChunks;
    private final Map<ChunkPos, PlotChunkHolder> chunks = new HashMap<>();
    private BoundingBox3ic boundingBox = BoundingBox3i.EMPTY;
    private SubLevel subLevel;

    protected LevelPlot(Level level, int originChunkX, int originChunkZ, int sizeChunks) {
        this.level = level;
        this.originChunkX = originChunkX;
        this.originChunkZ = originChunkZ;
        this.sizeChunks = sizeChunks;
    }

    public void setSubLevel(SubLevel subLevel) { this.subLevel = subLevel; }
    public SubLevel getSubLevel() { return subLevel; }
    public Level getEmbeddedLevelAccessor() { return level; }

    public BlockPos getCenterBlock() {
        return new BlockPos((originChunkX + sizeChunks / 2) * 16 + 8, 128, (originChunkZ + sizeChunks / 2) * 16 + 8);
    }

    public boolean containsChunk(int chunkX, int chunkZ) {
        return chunkX >= originChunkX && chunkX < originChunkX + sizeChunks && chunkZ >= originChunkZ && chunkZ < originChunkZ + sizeChunks;
    }

    public BoundingBox3ic getBoundingBox() { return boundingBox; }

    /** Recomputes the inclusive box of the non-air blocks standing in this plot. */
    public void updateBoundingBox() {
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (BlockPos pos : level.blockPositions()) {
            if (!containsChunk(pos.getX() >> 4, pos.getZ() >> 4)) continue;
            box[0] = Math.min(box[0], pos.getX()); box[1] = Math.min(box[1], pos.getY()); box[2] = Math.min(box[2], pos.getZ());
            box[3] = Math.max(box[3], pos.getX()); box[4] = Math.max(box[4], pos.getY()); box[5] = Math.max(box[5], pos.getZ());
        }
        boundingBox = box[0] > box[3] ? BoundingBox3i.EMPTY : new BoundingBox3i(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x() - originChunkX, global.z() - originChunkZ);
    }

    public PlotChunkHolder getChunkHolder(ChunkPos local) {
        return chunks.get(local);
    }

    public void newEmptyChunk(ChunkPos global) {
        ChunkPos local = toLocal(global);
        if (chunks.containsKey(local)) throw new IllegalStateException("Chunk " + global + " already exists in plot");
        chunks.put(local, new PlotChunkHolder(global));
    }
}
