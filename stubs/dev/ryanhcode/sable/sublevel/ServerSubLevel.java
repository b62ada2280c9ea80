// Stand-in for Sable's ServerSubLevel: a ship on the server, with its user data tag.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    private CompoundTag userData;

    public ServerSubLevel(ServerLevel level, ServerLevelPlot plot, Pose3d pose) {
        super(level, plot, pose);
    }

    public CompoundTag getUserDataTag() { return userData; }
    public void setUserDataTag(CompoundTag tag) { this.userData = tag; }
    @Override public ServerLevelPlot getPlot() { return (ServerLevelPlot) super.getPlot(); }
    @Override public ServerLevel getLevel() { return (ServerLevel) super.getLevel(); }
}
