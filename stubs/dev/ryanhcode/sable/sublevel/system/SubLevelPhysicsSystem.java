// Stand-in for Sable's SubLevelPhysicsSystem: there is no physics engine here; it gives each
// sub-level a plain handle that holds its linear and angular velocity, and recovering a sub-level's
// physics gives it a fresh handle at rest.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SubLevelPhysicsSystem {
    private final Map<ServerSubLevel, PhysicsHandle> handles = new HashMap<>();

    public static SubLevelPhysicsSystem get(Level level) {
        return SubLevelContainer.getContainer(level) instanceof ServerSubLevelContainer container ? container.physicsSystem() : null;
    }

    public boolean recoverSubLevel(ServerSubLevel subLevel) {
        handles.put(subLevel, new PhysicsHandle());
        return true;
    }

    public PhysicsHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return handles.computeIfAbsent(subLevel, ignored -> new PhysicsHandle());
    }

    // The velocities of one sub-level; nothing integrates them.
    public static class PhysicsHandle {
        private final Vector3d linearVelocity = new Vector3d();
        private final Vector3d angularVelocity = new Vector3d();

        public Vector3d getLinearVelocity(Vector3d dest) {
            return dest.set(linearVelocity);
        }

        public Vector3d getAngularVelocity(Vector3d dest) {
            return dest.set(angularVelocity);
        }

        public void addLinearAndAngularVelocity(Vector3dc linear, Vector3dc angular) {
            linearVelocity.add(linear);
            angularVelocity.add(angular);
        }
    }
}
