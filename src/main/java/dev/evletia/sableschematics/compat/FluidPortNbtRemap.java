/*
 * Rewrites the packed position links in a schematic's `blocks` list after its ships move to new
 * plots. For fluid ports it rewrites every `Targets` entry's `Pos` and `LinkedPump`; for pumps it
 * rewrites `LinkedPort` and removes two nozzle keys. Each packed long is unpacked and checked
 * against each plan's old plot box, shifted by the same offset into the new plot, and repacked. A
 * link matching no plan is removed. Plans are read only through the fields `oldPlotMin`,
 * `oldPlotCenter`, `plotMaxOffset` and `newPlotMin`. A failure is logged and stops the pass,
 * keeping edits already made.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Rewrites the packed block positions stored by Sable Fuel Logistics fluid ports and
 * pumps so they point at the new plot positions of the placed ships. Links whose target
 * lies outside every known plot are removed.
 */
public final class FluidPortNbtRemap {
    /**
     * Compared with each block's `nbt.id`; only blocks with these two ids are changed.
     */
    private static final String FLUID_PORT = "sable_fuel_logistics:fluid_port";
    private static final String FLUID_PUMP = "sable_fuel_logistics:fluid_pump";

    private FluidPortNbtRemap() {
    }

    /**
     * Changes the tag tree under `root` in place; returns at once for a null root or a null or
     * empty plan map.
     */
    public static void remap(Object root, Map<?, ?> plans) {
        if (root == null || plans == null || plans.isEmpty()) return;

        int remappedTargets = 0;
        int droppedTargets = 0;
        int remappedPumpTargets = 0;
        int droppedPumpTargets = 0;

        try {
            Object blocks = call(root, "getList", "blocks", 10);
            int count = intValue(call(blocks, "size"));

            for (int i = 0; i < count; i++) {
                Object block = call(blocks, "getCompound", i);
                Object nbt = call(block, "getCompound", "nbt");
                // Entries with no `nbt` compound are skipped.
                if (nbt == null) continue;

                String id = String.valueOf(call(nbt, "getString", "id"));
                if (FLUID_PORT.equals(id)) {
                    if (boolCall(nbt, "contains", "Targets")) {
                        Object targets = call(nbt, "getList", "Targets", 10);
                        // Iterates backwards so that removing index j does not shift the entries
                        // still to be visited.
                        for (int j = intValue(call(targets, "size")) - 1; j >= 0; j--) {
                            Object target = call(targets, "getCompound", j);
                            // A target outside every plan's old plot box is removed rather than
                            // left pointing at its old position.
                            Long replacement = remapPacked(longValue(call(target, "getLong", "Pos")), plans);
                            if (replacement == null) {
                                call(targets, "remove", j);
                                droppedTargets++;
                            } else {
                                call(target, "putLong", "Pos", replacement);
                                remappedTargets++;
                            }
                        }
                    }

                    if (boolCall(nbt, "contains", "LinkedPump")) {
                        Long replacement = remapPacked(longValue(call(nbt, "getLong", "LinkedPump")), plans);
                        if (replacement == null) {
                            call(nbt, "remove", "LinkedPump");
                            droppedPumpTargets++;
                        } else {
                            call(nbt, "putLong", "LinkedPump", replacement);
                            remappedPumpTargets++;
                        }
                    }
                } else if (FLUID_PUMP.equals(id)) {
                    if (boolCall(nbt, "contains", "LinkedPort")) {
                        Long replacement = remapPacked(longValue(call(nbt, "getLong", "LinkedPort")), plans);
                        if (replacement == null) {
                            call(nbt, "remove", "LinkedPort");
                            droppedPumpTargets++;
                        } else {
                            call(nbt, "putLong", "LinkedPort", replacement);
                            remappedPumpTargets++;
                        }
                    }
                    // Both nozzle keys are removed whenever present, whatever happened to the
                    // link; errors here are ignored.
                    callIfPresent(nbt, "remove", "NozzleCarrier");
                    callIfPresent(nbt, "remove", "NozzleEntity");
                }
            }

            // Logs only when at least one link was rewritten or removed.
            if (remappedTargets != 0 || droppedTargets != 0 || remappedPumpTargets != 0 || droppedPumpTargets != 0) {
                System.out.println("[Sable Schematics] Direct fluid port remap"
                        + " targets=" + remappedTargets
                        + " removedTargets=" + droppedTargets
                        + " pumpLinks=" + remappedPumpTargets
                        + " removedPumpLinks=" + droppedPumpTargets);
            }
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Direct fluid port remap failed: " + root(t));
        }
    }

    /**
     * Returns the repacked position for the first plan whose old box contains the position, or
     * null if none does. The box runs from `oldPlotMin` to `oldPlotCenter + plotMaxOffset`
     * inclusive on each axis, and the position keeps its offset from `oldPlotMin`. Example: oldMin
     * {0,0,0}, oldCenter {8,8,8}, maxOffset {7,7,7} and newMin {1000,0,2000} map (3,5,4) to
     * (1003,5,2004).
     */
    private static Long remapPacked(long packed, Map<?, ?> plans) throws Exception {
        int[] pos = unpack(packed);
        for (Object plan : plans.values()) {
            if (plan == null) continue;
            int[] oldMin = ints(field(plan, "oldPlotMin"));
            int[] oldCenter = ints(field(plan, "oldPlotCenter"));
            int[] maxOffset = ints(field(plan, "plotMaxOffset"));
            int[] newMin = ints(field(plan, "newPlotMin"));
            // A plan whose fields are missing, are not `int[]`, or have fewer than three values is
            // skipped.
            if (oldMin.length < 3 || oldCenter.length < 3 || maxOffset.length < 3 || newMin.length < 3) continue;

            int oldMaxX = oldCenter[0] + maxOffset[0];
            int oldMaxY = oldCenter[1] + maxOffset[1];
            int oldMaxZ = oldCenter[2] + maxOffset[2];
            if (pos[0] < oldMin[0] || pos[0] > oldMaxX) continue;
            if (pos[1] < oldMin[1] || pos[1] > oldMaxY) continue;
            if (pos[2] < oldMin[2] || pos[2] > oldMaxZ) continue;

            return pack(
                    newMin[0] + (pos[0] - oldMin[0]),
                    newMin[1] + (pos[1] - oldMin[1]),
                    newMin[2] + (pos[2] - oldMin[2]));
        }
        return null;
    }

    /**
     * Packs x into the top 26 bits, z into the next 26 and y into the low 12; masking keeps a
     * negative value as two's complement within its field. Example: pack(1,2,3) = (1<<38) |
     * (3<<12) | 2.
     */
    private static long pack(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (long) (y & 0xFFF);
    }

    /**
     * Reverses `pack` and returns {x, y, z}.
     */
    private static int[] unpack(long packed) {
        return new int[] {
                signExtend((packed >>> 38) & 0x3FFFFFFL, 26),
                signExtend(packed & 0xFFFL, 12),
                signExtend((packed >>> 12) & 0x3FFFFFFL, 26)
        };
    }

    /**
     * Sign-extends a field of the given width: for 12 bits, 0xFFF gives (0xFFF ^ 0x800) - 0x800 =
     * -1, while 0x7FF stays 2047.
     */
    private static int signExtend(long value, int bits) {
        long mask = 1L << (bits - 1);
        return (int) ((value ^ mask) - mask);
    }

    /**
     * Walks up the superclasses so inherited plan fields are found; throws with the class and
     * field name otherwise.
     */
    private static Object field(Object target, String name) throws Exception {
        Class<?> cls = target.getClass();
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            }
        }
        throw new NoSuchFieldException(target.getClass().getName() + "." + name);
    }

    /**
     * Anything that is not an `int[]`, including null, becomes an empty array, which makes
     * `remapPacked` skip the plan.
     */
    private static int[] ints(Object value) {
        return value instanceof int[] ints ? ints : new int[0];
    }

    /**
     * Only a `Boolean` true counts; any other result is false.
     */
    private static boolean boolCall(Object target, String name, Object... args) throws Exception {
        return call(target, name, args) instanceof Boolean b && b;
    }

    private static int intValue(Object value) {
        return value instanceof Number n ? n.intValue() : 0;
    }

    /**
     * A missing value reads as 0L, which unpacks to (0,0,0) and is remapped like any other
     * position.
     */
    private static long longValue(Object value) {
        return value instanceof Number n ? n.longValue() : 0L;
    }

    /**
     * Like `call`, but returns null instead of throwing.
     */
    private static Object callIfPresent(Object target, String name, Object... args) {
        try {
            return call(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null target throws with the method name. `InvocationTargetException` is unwrapped so that
     * the target's own exception reaches the logging in `remap`.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        if (target == null) throw new NullPointerException("target for " + name);
        Method method = findMethod(target.getClass(), name, args);
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) throw exception;
            if (cause instanceof Error error) throw error;
            throw e;
        }
    }

    /**
     * Returns the first method found on the class or its superclasses with this name and argument
     * count whose boxed parameter types accept each non-null argument; a null argument matches any
     * parameter.
     */
    private static Method findMethod(Class<?> cls, String name, Object[] args) throws NoSuchMethodException {
        Class<?> current = cls;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name)) continue;
                if (method.getParameterCount() != args.length) continue;
                Class<?>[] types = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < types.length; i++) {
                    if (args[i] == null) continue;
                    Class<?> wrapped = wrap(types[i]);
                    if (!wrapped.isAssignableFrom(args[i].getClass())) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) return method;
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + "/" + args.length);
    }

    /**
     * Boxes primitive parameter types so that boxed arguments such as `Long` match `long`
     * parameters.
     */
    private static Class<?> wrap(Class<?> primitive) {
        if (!primitive.isPrimitive()) return primitive;
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == char.class) return Character.class;
        return primitive;
    }

    /**
     * Follows the cause chain to the deepest throwable, stopping at a self-cause, and formats it
     * as simple class name plus message.
     */
    private static String root(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }
}
