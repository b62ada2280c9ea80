// Stand-in for Sable's SubLevel: a ship, whose blocks stand in its plot and whose pose places them
// in the world.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

import org.joml.Vector3d;

public abstract class SubLevel {
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    private final LevelPlot plot;
    private final Pose3d pose = new Pose3d();
    private String name;

    protected SubLevel(Level level, LevelPlot plot, Pose3d pose) {
        this.level = level;
        this.plot = plot;
        this.pose.set(pose);
        plot.setSubLevel(this);
    }

    public UUID getUniqueId() { return uuid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Pose3d logicalPose() { return pose; }
    /** There is no interpolation between ticks here, so no last pose is kept. */
    public void updateLastPose() {}
    public LevelPlot getPlot() { return plot; }
    public Level getLevel() { return level; }
    public void updateBoundingBox() { plot.updateBoundingBox(); }

    /** The world box of the plot's blocks, each block a unit cube, through the pose. */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic box = plot.getBoundingBox();
        if (box.minX() > box.maxX()) {
            Vector3d at = pose.position();
            return new BoundingBox3d(at.x, at.y, at.z, at.x, at.y, at.z);
        }
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int corner = 0; corner < 8; corner++) {
            Vector3d point = pose.transformPosition(new Vector3d(
                (corner & 1) == 0 ? box.minX() : box.maxX() + 1,
                (corner & 2) == 0 ? box.minY() : box.maxY() + 1,
                (corner & 4) == 0 ? box.minZ() : box.maxZ() + 1));
            double[] xyz = {point.x, point.y, point.z};
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], xyz[axis]);
                max[axis] = Math.max(max[axis], xyz[axis]);
            }
        }
        return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
    }
}
