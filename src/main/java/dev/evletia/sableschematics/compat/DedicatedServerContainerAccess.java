/*
 * Returns the plot container of a dimension object that implements Sable's
 * SubLevelContainerHolder, resolving the interface and its method by name. Returns null for null
 * or other types, and reflection errors propagate to the caller.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Method;

public final class DedicatedServerContainerAccess {
    private DedicatedServerContainerAccess() {
    }

    public static Object get(final Object dimension) throws ReflectiveOperationException {
        if (dimension == null) {
            return null;
        }
        final Class<?> holderClass = Class.forName(
                "dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder"
        );
        if (!holderClass.isInstance(dimension)) {
            return null;
        }
        final Method method = holderClass.getDeclaredMethod("sable$getPlotContainer");
        return method.invoke(dimension);
    }
}
