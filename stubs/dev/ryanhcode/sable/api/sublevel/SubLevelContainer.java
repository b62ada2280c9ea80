// Stand-in for Sable's SubLevelContainer: the sub-levels of one level, each in its own plot, a
// region of the same level far from the origin. Plot i starts at chunk (1024 + 16 i, 1024) and is
// 16 x 16 chunks wide.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    public static final int PLOT_ORIGIN_CHUNK = 1024;
    public static final int PLOT_CHUNKS = 16;
    public static final int MAX_PLOTS = 64;
    protected final List<SubLevel> subLevels = new ArrayList<>();

    public static SubLevelContainer getContainer(Level level) {
        return level instanceof SubLevelContainerHolder holder ? holder.sable$getPlotContainer() : null;
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) level.sable$getPlotContainer();
    }

    protected abstract SubLevel create(int plotIndex, Pose3d pose);

    public SubLevel allocateNewSubLevel(Pose3d pose) {
        if (subLevels.size() >= MAX_PLOTS) throw new IllegalStateException("No empty plots left in this level");
        SubLevel subLevel = create(subLevels.size(), pose);
        subLevels.add(subLevel);
        return subLevel;
    }

    public List<SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels);
    }

    public LevelPlot getPlot(int chunkX, int chunkZ) {
        for (SubLevel subLevel : subLevels) {
            if (subLevel.getPlot().containsChunk(chunkX, chunkZ)) return subLevel.getPlot();
        }
        return null;
    }

    public Iterable<SubLevel> queryIntersecting(BoundingBox3dc bounds) {
        List<SubLevel> found = new ArrayList<>();
        for (SubLevel subLevel : subLevels) if (subLevel.boundingBox().intersects(bounds)) found.add(subLevel);
        return found;
    }
}
