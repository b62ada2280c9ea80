// Stand-in for Sable's SubLevelPhysicsSystem: there is no physics engine here; it records which
// sub-levels had their physics recovered.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

public class SubLevelPhysicsSystem {
    private final List<ServerSubLevel> recovered = new ArrayList<>();

    public static SubLevelPhysicsSystem get(Level level) {
        return SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container ? container.physicsSystem() : null;
    }

    public boolean recoverSubLevel(ServerSubLevel subLevel) {
        return recovered.add(subLevel);
    }

    public List<ServerSubLevel> recovered() {
        return recovered;
    }
}
