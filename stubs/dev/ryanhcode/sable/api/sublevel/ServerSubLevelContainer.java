// Stand-in for Sable's ServerSubLevelContainer: the container of a server level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import net.minecraft.server.level.ServerLevel;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final ServerLevel level;
    private final SubLevelPhysicsSystem physics = new SubLevelPhysicsSystem();

    public ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physics;
    }

    @Override
    protected SubLevel create(int plotIndex, Pose3d pose) {
        ServerLevelPlot plot = new ServerLevelPlot(level, PLOT_ORIGIN_CHUNK + plotIndex * PLOT_CHUNKS, PLOT_ORIGIN_CHUNK, PLOT_CHUNKS);
        return new ServerSubLevel(level, plot, pose);
    }
}
