/*
 * Calls Sable's allocateNewSubLevel through a method handle, so callers pass the container and
 * pose as plain Objects with no compile-time link to Sable classes. The handle sits in a nested
 * holder and is resolved once, when allocate first runs.
 */
package dev.evletia.sableschematics.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class ServerSafeSableCalls {
    private ServerSafeSableCalls() {
    }

    public static Object allocate(Object container, Object pose) throws Throwable {
        // invoke, not invokeExact, casts the Object arguments to the handle's real types at call
        // time, so a wrongly typed argument throws ClassCastException.
        return Allocation.HANDLE.invoke(container, pose);
    }

    // Resolved lazily on first use so the Sable classes are only looked up when needed.
    private static final class Allocation {
        static final MethodHandle HANDLE = resolve();

        private static MethodHandle resolve() {
            try {
                Class<?> container = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
                Class<?> pose = Class.forName("dev.ryanhcode.sable.companion.math.Pose3d");
                Class<?> subLevel = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
                // findVirtual needs the return type to match SubLevel exactly, or it throws
                // NoSuchMethodException.
                return MethodHandles.publicLookup().findVirtual(
                        container,
                        "allocateNewSubLevel",
                        MethodType.methodType(subLevel, pose)
                );
            } catch (ReflectiveOperationException error) {
                // Thrown during class initialisation, so the first caller gets
                // ExceptionInInitializerError and later callers NoClassDefFoundError.
                throw new IllegalStateException("Unable to resolve server-safe Sable allocation", error);
            }
        }
    }
}
