// Stand-in for Sable's ServerLevelPlot.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.server.level.ServerLevel;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(ServerLevel level, int originChunkX, int originChunkZ, int sizeChunks) {
        super(level, originChunkX, originChunkZ, sizeChunks);
    }
}
