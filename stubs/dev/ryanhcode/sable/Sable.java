// Stand-in for Sable's main class: HELPER answers which sub-level holds a block position.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;

public final class Sable {
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();

    private Sable() {}

    public static final class ActiveSableCompanion {
        public SubLevel getContaining(Level level, Vec3i pos) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            LevelPlot plot = container == null ? null : container.getPlot(pos.getX() >> 4, pos.getZ() >> 4);
            return plot == null ? null : plot.getSubLevel();
        }
    }
}
