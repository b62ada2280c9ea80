/*
 * Records every non-air block of a region's inclusive bounding box with a writer, and collects
 * mapper records for the blocks whose mapper registry call returns a tag. The scan runs in y, z, x
 * order, giving each position a world position and an origin-relative local position. It builds a
 * save context for each block and passes it with a default tag to the registry's static save. A
 * non-null result gets local x/y/z written into it, its record is appended to the caller's list,
 * and the list index goes to the writer (-1 otherwise). Every access is reflective through helpers
 * that match methods and constructors by the runtime types of the arguments.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflectively scans the blocks of a Photomancy region and records each
 * non-air block, plus any mapped block entity tag, with the given writer.
 */
public final class PhotomancyNativeSaveCompat {
    private static final String SAVE_CONTEXT = "dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext";
    private static final String MAPPERS = "dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry";
    private static final String MAPPER_RECORD = "dev.evletia.sableschematics.compat.PhotomancySidecarBridge$MapperRecord";
    private static final String BLOCK_POS = "net.minecraft.core.BlockPos";

    private PhotomancyNativeSaveCompat() {}

    /**
     * The region must answer bounds, origin, subLevel, frame and id; any failure outside a
     * tryInvoke call propagates. Records are only appended to the list, so its size just before
     * each append is the index handed to the writer.
     */
    public static void recordSavedBlocks(Object writer, Object level, Object region, List list) throws Exception {
        Object bounds = invoke(region, "bounds");
        Object origin = invoke(region, "origin");
        Object sublevel = invoke(region, "subLevel");
        Object frame = invoke(region, "frame");
        // The id must be a non-null Number, or the cast or unboxing throws.
        int frameId = ((Number) invoke(region, "id")).intValue();

        // Bounds are inclusive at both ends because the loops use <=: minX=0, maxX=2 visits
        // x=0,1,2.
        int minX = readInt(bounds, "minX");
        int minY = readInt(bounds, "minY");
        int minZ = readInt(bounds, "minZ");
        int maxX = readInt(bounds, "maxX");
        int maxY = readInt(bounds, "maxY");
        int maxZ = readInt(bounds, "maxZ");
        // Origin is subtracted from world coordinates to get local ones, e.g. x=105 with
        // originX=100 gives local x=5.
        int originX = readCoord(origin, "getX");
        int originY = readCoord(origin, "getY");
        int originZ = readCoord(origin, "getZ");

        int blocks = 0;
        int blockEntities = 0;
        int mapped = 0;
        Map<String, Integer> mappedTypes = new LinkedHashMap<>();

        // This loop order (y outer, x inner) fixes the order of the list's records and of the
        // writer calls.
        for (int y = minY; y <= maxY; ++y) {
            for (int z = minZ; z <= maxZ; ++z) {
                for (int x = minX; x <= maxX; ++x) {
                    Object worldPos = blockPos(x, y, z);
                    // The sublevel is asked first; a null sublevel, a missing method or a thrown
                    // exception all give null, and then the level is asked with invoke, which does
                    // throw.
                    Object blockState = tryInvoke(sublevel, "getBlockState", worldPos);
                    if (blockState == null) {
                        blockState = invoke(level, "getBlockState", worldPos);
                    }
                    // If isAir cannot be called or returns anything but Boolean.TRUE, the block
                    // counts as non-air and is recorded.
                    if (Boolean.TRUE.equals(tryInvoke(blockState, "isAir"))) {
                        continue;
                    }

                    ++blocks;
                    // The block entity lookup asks the level before the sublevel, the reverse of
                    // the block state lookup.
                    Object blockEntity = tryInvoke(level, "getBlockEntity", worldPos);
                    if (blockEntity == null) {
                        blockEntity = tryInvoke(sublevel, "getBlockEntity", worldPos);
                    }
                    if (blockEntity != null) {
                        ++blockEntities;
                    }

                    Object localPos = blockPos(x - originX, y - originY, z - originZ);
                    // The constructor is picked by the runtime classes of these six values; a null
                    // blockEntity fits any reference parameter.
                    Object saveContext = construct(
                            Class.forName(SAVE_CONTEXT),
                            writer,
                            frame,
                            worldPos,
                            localPos,
                            blockState,
                            blockEntity);
                    // A default tag is requested for every non-air block, even when there is no
                    // block entity; a null return from save marks the block as unmapped.
                    Object defaultTag = invoke(saveContext, "saveDefaultBlockEntityTag");
                    Object mappedTag = invokeStatic(Class.forName(MAPPERS), "save", saveContext, defaultTag);

                    int mapperIndex = -1;
                    Object mapperTag = null;
                    if (mappedTag != null) {
                        // The local coordinates go into the mapped tag itself, so the writer's tag
                        // also carries them.
                        invoke(mappedTag, "putInt", "x", x - originX);
                        invoke(mappedTag, "putInt", "y", y - originY);
                        invoke(mappedTag, "putInt", "z", z - originZ);
                        // The record gets a copy when copy can be called; otherwise it shares the
                        // same instance that is passed to the writer.
                        mapperTag = tryInvoke(mappedTag, "copy");
                        if (mapperTag == null) {
                            mapperTag = mappedTag;
                        }
                        mapperIndex = list.size();
                        list.add(newMapperRecord(frameId, x - originX, y - originY, z - originZ, mapperTag));
                        ++mapped;
                        // The count is keyed by the simple class name of the block entity, or of
                        // the block state when there is none; LinkedHashMap keeps first-seen order
                        // in the log line.
                        mappedTypes.merge(
                                simple(blockEntity == null ? blockState.getClass().getName() : blockEntity.getClass().getName()),
                                1,
                                Integer::sum);
                    }

                    // Unmapped blocks reach the writer with index -1 and a null tag.
                    invoke(writer, "recordSavedBlock", frame, worldPos, localPos, blockState, blockEntity, mapperIndex, mappedTag);
                }
            }
        }

        System.out.println("[Sable Schematics] Photomancy native capture frame=" + frameId
                + " blocks=" + blocks
                + " blockEntities=" + blockEntities
                + " mappedTags=" + mapped
                + " mappedTypes=" + mappedTypes);
    }

    /**
     * Takes the first declared constructor with five parameters whose first four are int; the
     * fifth parameter's type is not checked here. Unlike construct, exceptions thrown inside the
     * constructor are not unwrapped.
     */
    private static Object newMapperRecord(int frameId, int localX, int localY, int localZ, Object tag) throws Exception {
        Class<?> type = Class.forName(MAPPER_RECORD);
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length == 5
                    && params[0] == Integer.TYPE
                    && params[1] == Integer.TYPE
                    && params[2] == Integer.TYPE
                    && params[3] == Integer.TYPE) {
                constructor.setAccessible(true);
                return constructor.newInstance(frameId, localX, localY, localZ, tag);
            }
        }
        throw new NoSuchMethodException(MAPPER_RECORD + " constructor");
    }

    private static Object blockPos(int x, int y, int z) throws Exception {
        Class<?> type = Class.forName(BLOCK_POS);
        // The public (int, int, int) constructor is looked up again on every call, once per
        // scanned position.
        return type.getConstructor(Integer.TYPE, Integer.TYPE, Integer.TYPE).newInstance(x, y, z);
    }

    private static int readCoord(Object pos, String method) throws Exception {
        return ((Number) invoke(pos, method)).intValue();
    }

    private static int readInt(Object target, String method) throws Exception {
        return ((Number) invoke(target, method)).intValue();
    }

    /**
     * Tries declared constructors in reflection order and uses the first whose parameters accept
     * the arguments, so two constructors that both fit these values leave the choice to that
     * order.
     */
    private static Object construct(Class<?> type, Object... args) throws Exception {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (!matches(constructor.getParameterTypes(), args)) {
                continue;
            }
            constructor.setAccessible(true);
            try {
                return constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw unwrap(e);
            }
        }
        throw new NoSuchMethodException(type.getName() + " constructor with " + args.length + " args");
    }

    /**
     * A null target is rejected here; tryInvoke turns that into a null result instead.
     */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        if (target == null) {
            throw new NullPointerException("target for " + name);
        }

        Method method = findMethod(target.getClass(), name, args, false);
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    /**
     * Every Throwable, Errors included, becomes null, so a missing method and a null result look
     * the same to callers.
     */
    private static Object tryInvoke(Object target, String name, Object... args) {
        if (target == null) return null;
        try {
            return invoke(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object invokeStatic(Class<?> type, String name, Object... args) throws Exception {
        Method method = findMethod(type, name, args, true);
        method.setAccessible(true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    /**
     * Searches declared methods from the runtime class up through its superclasses, then the
     * public methods, which adds interface default methods. The first match wins, so overloads
     * that fit the same arguments are chosen in reflection order.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args, boolean staticOnly) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && method.getParameterCount() == args.length
                        && (!staticOnly || Modifier.isStatic(method.getModifiers()))
                        && matches(method.getParameterTypes(), args)) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }

        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == args.length
                    && (!staticOnly || Modifier.isStatic(method.getModifiers()))
                    && matches(method.getParameterTypes(), args)) {
                return method;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + "/" + args.length);
    }

    /**
     * A null argument fits any reference parameter but no primitive one. Others are tested after
     * boxing, so an Integer fits int, Number or Object but not long, because no widening is
     * applied.
     */
    private static boolean matches(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; ++i) {
            if (args[i] == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            Class<?> boxed = box(params[i]);
            if (!boxed.isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == Integer.TYPE) return Integer.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Character.TYPE) return Character.class;
        return type;
    }

    /**
     * Exceptions are returned for the caller to throw, Errors are rethrown here, and any other
     * Throwable is wrapped in a RuntimeException.
     */
    private static Exception unwrap(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Exception exception) return exception;
        if (cause instanceof Error error) throw error;
        return new RuntimeException(cause);
    }

    /**
     * "a.b.Outer$Inner" becomes "Outer$Inner"; a name without a dot is returned unchanged.
     */
    private static String simple(String className) {
        int dot = className.lastIndexOf('.');
        return dot >= 0 ? className.substring(dot + 1) : className;
    }
}
