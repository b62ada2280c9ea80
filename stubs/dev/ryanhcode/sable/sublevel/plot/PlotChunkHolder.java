// Stand-in for Sable's PlotChunkHolder: one chunk of a plot.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;

public record PlotChunkHolder(ChunkPos globalPos) {
}
