/*
 * Rewrites stored position references in fluid-port and fluid-pump block entities after blocks
 * have been moved into new plots, reading the move frames from a ThreadLocal held in another
 * class's ACTIVE field. For each frame it walks the saved template's block list, picks out port
 * and pump entries, and finds each live block entity at newPlotMin plus the entry's
 * template-relative position. Every stored position then goes through remapOrKeep, which may
 * translate it, keep it or drop it. Changed entities are marked and resent, counts are printed,
 * and any failure ends the pass with one logged line instead of an exception. All game access goes
 * through reflection helpers that resolve fields and methods by name up each object's class
 * hierarchy.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class FluidPortPostMapperRepair {
    /**
     * Compared against each template entry's nbt id; entries with any other id are skipped.
     */
    private static final String FLUID_PORT = "sable_fuel_logistics:fluid_port";
    private static final String FLUID_PUMP = "sable_fuel_logistics:fluid_pump";

    private FluidPortPostMapperRepair() {
    }

    public static void repairActive() {
        // Throwable is caught so that a missing field, method or class aborts the whole pass with
        // one error line; block entities already changed earlier in the loop keep their changes.
        try {
            Object context = activeContext();
            if (context == null) {
                return;
            }
            // A missing or non-list frames value becomes an empty list, so the method returns
            // quietly.
            List<?> frames = asList(field(context, "frames"));
            if (frames.isEmpty()) {
                return;
            }

            // These counters feed only the summary line; they do not affect which changes are
            // made.
            int blockEntities = 0;
            int remapped = 0;
            int pumpLinks = 0;
            int removedPumpLinks = 0;
            int removedTargets = 0;
            int validTargets = 0;
            int totalTargets = 0;
            int handlers = 0;

            for (Object frame : frames) {
                if (frame == null) {
                    continue;
                }
                Object compound = field(frame, "shipTag");
                Object subLevel = field(frame, "subLevel");
                int[] newMin = ints(field(frame, "newPlotMin"));
                // Frames without a ship tag, a sub-level or a three-element newPlotMin are
                // skipped, because the world position cannot be computed for them.
                if (compound == null || subLevel == null || newMin.length < 3) {
                    continue;
                }
                Object level = call(subLevel, "getLevel");
                if (level == null) {
                    continue;
                }

                Object template = call(compound, "getCompound", "template");
                // Tag type 10 asks for a list of compound entries. Because call throws on a null
                // target, a missing intermediate object aborts the whole pass through the outer
                // catch.
                Object blocks = call(template, "getList", "blocks", 10);
                int count = intValue(call(blocks, "size"));
                for (int i = 0; i < count; i++) {
                    Object placed = call(blocks, "getCompound", i);
                    Object block = call(placed, "getCompound", "nbt");
                    if (block == null) {
                        continue;
                    }
                    String id = String.valueOf(call(block, "getString", "id"));
                    if (!FLUID_PORT.equals(id) && !FLUID_PUMP.equals(id)) {
                        continue;
                    }
                    // Tag type 3 asks for integer elements. Entries with fewer than three
                    // coordinates are skipped.
                    Object posList = call(placed, "getList", "pos", 3);
                    if (intValue(call(posList, "size")) < 3) {
                        continue;
                    }
                    int x = intValue(call(posList, "getInt", 0));
                    int y = intValue(call(posList, "getInt", 1));
                    int z = intValue(call(posList, "getInt", 2));
                    // Example: newMin (100, 64, -200) plus template position (2, 1, 3) gives the
                    // world position (102, 65, -197).
                    Object pos = blockPos(newMin[0] + x, newMin[1] + y, newMin[2] + z);
                    Object blockEntity = call(level, "getBlockEntity", pos);
                    if (blockEntity == null) {
                        continue;
                    }
                    boolean changed = false;

                    if (FLUID_PORT.equals(id)) {
                        // The entity's own targets list is cast to a mutable list, and removals
                        // and replacements change it in place.
                        @SuppressWarnings("unchecked")
                        List<Object> rawTargets = (List<Object>) field(blockEntity, "targets");
                        // The loop runs backwards so that removing index j does not shift entries
                        // it has not visited yet.
                        for (int j = rawTargets.size() - 1; j >= 0; j--) {
                            Object rawTarget = rawTargets.get(j);
                            if (rawTarget == null) {
                                rawTargets.remove(j);
                                removedTargets++;
                                changed = true;
                                continue;
                            }
                            Object targetPos = call(rawTarget, "getPos");
                            long oldPacked = longValue(call(targetPos, "asLong"));
                            // OUTSIDE targets are dropped, and KEEP targets are left as they are.
                            Mapping mapping = remapOrKeep(oldPacked, frames);
                            if (mapping.kind == MappingKind.OUTSIDE) {
                                rawTargets.remove(j);
                                removedTargets++;
                                changed = true;
                                continue;
                            }
                            Object finalPos = targetPos;
                            if (mapping.kind == MappingKind.REMAPPED) {
                                int[] coords = unpack(mapping.packed);
                                finalPos = blockPos(coords[0], coords[1], coords[2]);
                                // The target is rebuilt as a new instance of its own class at the
                                // translated position, carrying over its mode.
                                rawTargets.set(j, newTarget(rawTarget.getClass(), finalPos, call(rawTarget, "getMode")));
                                remapped++;
                                changed = true;
                            }
                            // totalTargets counts only the kept and remapped targets. The validity
                            // check feeds only the log, and a missing isValidTargetBlock method
                            // counts as invalid because callIfPresent returns null.
                            totalTargets++;
                            if (Boolean.TRUE.equals(callIfPresent(blockEntity, "isValidTargetBlock", finalPos))) {
                                validTargets++;
                            }
                        }
                        // The handler count is used only for logging; it changes no state.
                        Object externalHandlers = callIfPresent(blockEntity, "findExternalHandlers");
                        if (externalHandlers instanceof List<?> list) {
                            handlers += list.size();
                        }

                        // The linked pump position is translated or cleared the same way as
                        // targets; under KEEP the field is not written.
                        Object linked = field(blockEntity, "linkedPump");
                        if (linked != null) {
                            Mapping mapping = remapOrKeep(longValue(call(linked, "asLong")), frames);
                            if (mapping.kind == MappingKind.OUTSIDE) {
                                setField(blockEntity, "linkedPump", null);
                                removedPumpLinks++;
                                changed = true;
                            } else if (mapping.kind == MappingKind.REMAPPED) {
                                int[] coords = unpack(mapping.packed);
                                setField(blockEntity, "linkedPump", blockPos(coords[0], coords[1], coords[2]));
                                pumpLinks++;
                                changed = true;
                            }
                        }
                    } else {
                        // For a pump, the linked port position gets the same remap-or-clear
                        // treatment.
                        Object linkedPort = field(blockEntity, "linkedPort");
                        if (linkedPort != null) {
                            Mapping mapping = remapOrKeep(longValue(call(linkedPort, "asLong")), frames);
                            if (mapping.kind == MappingKind.OUTSIDE) {
                                setField(blockEntity, "linkedPort", null);
                                removedPumpLinks++;
                                changed = true;
                            } else if (mapping.kind == MappingKind.REMAPPED) {
                                int[] coords = unpack(mapping.packed);
                                setField(blockEntity, "linkedPort", blockPos(coords[0], coords[1], coords[2]));
                                pumpLinks++;
                                changed = true;
                            }
                        }
                        // Both nozzle fields are nulled whenever they are set, whether or not any
                        // position moved.
                        if (field(blockEntity, "nozzleCarrier") != null) {
                            setField(blockEntity, "nozzleCarrier", null);
                            changed = true;
                        }
                        if (field(blockEntity, "nozzleEntityId") != null) {
                            setField(blockEntity, "nozzleEntityId", null);
                            changed = true;
                        }
                    }

                    // Only entities whose changed flag is set are marked dirty and resent. The
                    // same state is passed as both the old and the new state, so only an update
                    // notification goes out.
                    if (changed) {
                        callIfPresent(blockEntity, "setChanged");
                        Object state = callIfPresent(blockEntity, "getBlockState");
                        if (state != null) {
                            callIfPresent(level, "sendBlockUpdated", pos, state, state, 3);
                        }
                        blockEntities++;
                    }
                }
            }

            // A non-zero handler count or validTargets value alone does not produce the summary
            // line.
            if (blockEntities > 0 || remapped > 0 || removedTargets > 0 || pumpLinks > 0 || removedPumpLinks > 0 || totalTargets > 0) {
                System.out.println("[Sable Schematics] Post-Photomancy fluid port repair"
                    + " targets=" + remapped + " removedTargets=" + removedTargets + " validTargets=" + validTargets + "/" + totalTargets
                    + " pumpLinks=" + pumpLinks + " removedPumpLinks=" + removedPumpLinks + " handlers=" + handlers
                    + " blockEntities=" + blockEntities);
            }
        } catch (Throwable throwable) {
            // Only the innermost cause of the error is reported.
            System.err.println("[Sable Schematics] Post-Photomancy fluid port repair failed: " + root(throwable));
        }
    }

    /**
     * Throws if the bridge class or field is absent, which repairActive catches. Returns null when
     * the field is not a ThreadLocal or the current thread has no value set.
     */
    private static Object activeContext() throws Exception {
        Class<?> bridge = Class.forName("dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge");
        Field active = declaredField(bridge, "ACTIVE");
        Object value = active.get(null);
        if (value instanceof ThreadLocal<?> local) {
            return local.get();
        }
        return null;
    }

    /**
     * Uses the first declared two-argument constructor whose first parameter accepts the
     * position's class and whose second accepts the mode's class, or any second type when mode is
     * null. Declared constructor order is not specified by reflection.
     */
    private static Object newTarget(Class<?> type, Object pos, Object mode) throws Exception {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length == 2
                && wrap(parameters[0]).isAssignableFrom(pos.getClass())
                && (mode == null || wrap(parameters[1]).isAssignableFrom(mode.getClass()))) {
                constructor.setAccessible(true);
                return constructor.newInstance(pos, mode);
            }
        }
        throw new NoSuchMethodException(type.getName() + ".<init>(BlockPos,mode)");
    }

    /**
     * Old regions take priority: a point inside any frame's old bounds is translated even if it
     * also lies in another frame's new bounds. Example: oldMin (0, 0, 0), oldMax (15, 15, 15),
     * newMin (100, 64, 200) maps (3, 4, 5) to (103, 68, 205). Otherwise, a point already inside
     * some new region is kept, and anything else is OUTSIDE.
     */
    private static Mapping remapOrKeep(long packed, List<?> frames) throws Exception {
        int[] coords = unpack(packed);
        for (Object frame : frames) {
            Bounds bounds = bounds(frame);
            if (bounds == null || !inside(coords, bounds.oldMin, bounds.oldMax)) {
                continue;
            }
            int x = bounds.newMin[0] + coords[0] - bounds.oldMin[0];
            int y = bounds.newMin[1] + coords[1] - bounds.oldMin[1];
            int z = bounds.newMin[2] + coords[2] - bounds.oldMin[2];
            return new Mapping(MappingKind.REMAPPED, pack(x, y, z));
        }
        for (Object frame : frames) {
            Bounds bounds = bounds(frame);
            if (bounds == null) {
                continue;
            }
            if (inside(coords, bounds.newMin, bounds.newMax)) {
                return new Mapping(MappingKind.KEEP, packed);
            }
        }
        return new Mapping(MappingKind.OUTSIDE, packed);
    }

    /**
     * Example: oldMin (0, 0, 0), oldPlotCenter (8, 8, 8) and plotMaxOffset (7, 7, 7) give oldMax
     * (15, 15, 15); with newMin (100, 64, 200), newMax is (115, 79, 215). Returns null if any
     * array is missing or shorter than three.
     */
    private static Bounds bounds(Object frame) throws Exception {
        int[] oldMin = ints(field(frame, "oldPlotMin"));
        int[] oldCenter = ints(field(frame, "oldPlotCenter"));
        int[] maxOffset = ints(field(frame, "plotMaxOffset"));
        int[] newMin = ints(field(frame, "newPlotMin"));
        if (oldMin.length < 3 || oldCenter.length < 3 || maxOffset.length < 3 || newMin.length < 3) {
            return null;
        }
        int[] oldMax = new int[] {oldCenter[0] + maxOffset[0], oldCenter[1] + maxOffset[1], oldCenter[2] + maxOffset[2]};
        int[] newMax = new int[] {
            newMin[0] + oldMax[0] - oldMin[0],
            newMin[1] + oldMax[1] - oldMin[1],
            newMin[2] + oldMax[2] - oldMin[2]
        };
        return new Bounds(oldMin, oldMax, newMin, newMax);
    }

    /**
     * Both the min and max bounds are inclusive on every axis.
     */
    private static boolean inside(int[] point, int[] min, int[] max) {
        return point[0] >= min[0] && point[0] <= max[0]
            && point[1] >= min[1] && point[1] <= max[1]
            && point[2] >= min[2] && point[2] <= max[2];
    }

    private static Object blockPos(int x, int y, int z) throws Exception {
        Class<?> type = Class.forName("net.minecraft.core.BlockPos");
        Constructor<?> constructor = type.getDeclaredConstructor(int.class, int.class, int.class);
        constructor.setAccessible(true);
        return constructor.newInstance(x, y, z);
    }

    /**
     * Packs x into 26 bits at bit 38, z into 26 bits at bit 12 and y into the low 12 bits, the
     * same layout unpack reads from asLong values. Coordinates outside those widths wrap.
     */
    private static long pack(int x, int y, int z) {
        return (((long) x & 0x3FFFFFFL) << 38)
            | (((long) z & 0x3FFFFFFL) << 12)
            | ((long) y & 0xFFFL);
    }

    /**
     * Returns {x, y, z}, so y comes from the lowest bits even though it sits between x and z in
     * the array.
     */
    private static int[] unpack(long packed) {
        return new int[] {
            signExtend((packed >>> 38) & 0x3FFFFFFL, 26),
            signExtend(packed & 0xFFFL, 12),
            signExtend((packed >>> 12) & 0x3FFFFFFL, 26)
        };
    }

    /**
     * Example: bits 12, value 4095: sign 2048, 4095 ^ 2048 = 2047, and 2047 - 2048 = -1. Value 5
     * gives 2053 - 2048 = 5.
     */
    private static int signExtend(long value, int bits) {
        long sign = 1L << (bits - 1);
        return (int) ((value ^ sign) - sign);
    }

    /**
     * Reads through declaredField, so private and inherited fields are reachable; throws if no
     * class in the hierarchy declares the name.
     */
    private static Object field(Object target, String name) throws Exception {
        return declaredField(target.getClass(), name).get(target);
    }

    private static void setField(Object target, String name, Object value) throws Exception {
        declaredField(target.getClass(), name).set(target, value);
    }

    /**
     * Walks from the runtime class upwards, so a field declared in a subclass hides one with the
     * same name in a superclass.
     */
    private static Field declaredField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + name);
    }

    /**
     * Non-list values become an empty list rather than an error, so missing data reads as nothing
     * to do.
     */
    private static List<?> asList(Object value) {
        return value instanceof List<?> list ? list : new ArrayList<>();
    }

    private static int[] ints(Object value) {
        return value instanceof int[] array ? array : new int[0];
    }

    /**
     * Non-numbers read as 0, which makes size checks skip the entry rather than fail.
     */
    private static int intValue(Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    private static long longValue(Object value) {
        return value instanceof Number number ? number.longValue() : 0L;
    }

    /**
     * Swallows every Throwable, including ones thrown by the invoked method itself, not only a
     * missing method; the result is then null.
     */
    private static Object callIfPresent(Object target, String name, Object... args) {
        try {
            return call(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unwraps InvocationTargetException so that the outer catch and root() see the invoked
     * method's own exception.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        if (target == null) {
            throw new NullPointerException("target for " + name);
        }
        Method method = findMethod(target.getClass(), name, args);
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException invocationTargetException) {
            Throwable cause = invocationTargetException.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw invocationTargetException;
        }
    }

    /**
     * Picks the first method with a matching name and arity whose non-null arguments fit, checking
     * a class's own declarations before its superclasses. A null argument matches any parameter
     * type.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean matches = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (args[i] == null) {
                        continue;
                    }
                    if (!wrap(parameters[i]).isAssignableFrom(args[i].getClass())) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + args.length);
    }

    /**
     * Needed because reflective arguments arrive boxed, for example the literal 10 arrives as an
     * Integer; a primitive parameter is compared through its wrapper class.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Integer.TYPE) {
            return Integer.class;
        }
        if (type == Long.TYPE) {
            return Long.class;
        }
        if (type == Boolean.TYPE) {
            return Boolean.class;
        }
        if (type == Byte.TYPE) {
            return Byte.class;
        }
        if (type == Short.TYPE) {
            return Short.class;
        }
        if (type == Float.TYPE) {
            return Float.class;
        }
        if (type == Double.TYPE) {
            return Double.class;
        }
        if (type == Character.TYPE) {
            return Character.class;
        }
        return type;
    }

    /**
     * Follows the cause chain to the end, stopping on a self-referencing cause so that the loop
     * terminates.
     */
    private static String root(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }

    private enum MappingKind {
        REMAPPED, KEEP, OUTSIDE
    }

    /**
     * packed holds the translated position for REMAPPED and the original position for KEEP and
     * OUTSIDE.
     */
    private record Mapping(MappingKind kind, long packed) {
    }

    /**
     * All four corners are inclusive, and old and new regions have the same size.
     */
    private record Bounds(int[] oldMin, int[] oldMax, int[] newMin, int[] newMax) {
    }
}
