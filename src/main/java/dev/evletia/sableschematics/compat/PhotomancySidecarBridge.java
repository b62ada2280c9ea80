/*
 * Copies connection sidecar data from an external blueprint API into a schematic compound when
 * saving, and feeds it back to that API when the schematic is placed. Every API and game type is
 * reached by reflection, so nothing runs unless available() can load the API classes. Saving
 * happens in one call, capture, which builds a save session, registers one frame per server
 * sub-level, steps through the save phases and writes the results under fixed keys. Restoring
 * takes three calls on one thread in order: beginRestore opens a place session held in a
 * ThreadLocal, registerAssembled maps each placed ship, and finishRestore runs the place phases,
 * replays mapper data and clears the context.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reflection-only Sable Schematic API integration for photomancy connection sidecars.
 */
public final class PhotomancySidecarBridge {
    private static final String SAVE_SESSION = "dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession";
    private static final String PLACE_SESSION = "dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession";
    private static final String FRAME = "dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame";
    private static final String EVENTS = "dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry";
    private static final String MAPPERS = "dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry";
    private static final String SAVE_CTX = "dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext";
    private static final String PLACE_CTX = "dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext";

    private static final String BLOCK_POS = "net.minecraft.core.BlockPos";
    private static final String COMPOUND_TAG = "net.minecraft.nbt.CompoundTag";
    private static final String LIST_TAG = "net.minecraft.nbt.ListTag";
    private static final String VECTOR3D = "org.joml.Vector3d";
    private static final String BOUNDS_D = "dev.ryanhcode.sable.companion.math.BoundingBox3d";
    private static final String BOUNDS_I = "dev.ryanhcode.sable.companion.math.BoundingBox3i";

    /**
     * Keys under which capture writes into the schematic compound and which the restore calls read
     * back; both sides must use the same strings.
     */
    private static final String EXTRA_KEY = "photomancy_global_extra_data";
    private static final String MAPPER_DATA_KEY = "photomancy_block_mapper_data";
    private static final String ID_KEY = "photomancy_blueprint_id";
    private static final String FRAME_COUNT_KEY = "photomancy_frame_count";

    /**
     * Caches the result of available(): null until the first check, then TRUE or FALSE for the
     * life of the class. Being volatile lets the unlocked read in available() see a value set
     * under the lock.
     */
    private static volatile Boolean available;
    /**
     * Holds the open restore for the current thread between beginRestore, registerAssembled and
     * finishRestore, so all three must run on the same thread.
     */
    private static final ThreadLocal<RestoreContext> RESTORE = new ThreadLocal<>();

    private PhotomancySidecarBridge() {
    }

    /**
     * Every failure, including a missing method or a bad cast, is caught and logged, so saving the
     * schematic goes on without sidecars. Writes to compound happen in the FINALIZE step, so a
     * failure there can leave some keys written and others not.
     */
    public static void capture(
            Object serverLevel,
            Object minBlock,
            Object maxBlock,
            Object entries,
            Object compound
    ) {
        if (!available()) {
            return;
        }
        try {
            Object sourcePos = instantiate(loadClass(VECTOR3D),
                    toDouble(readCoord(minBlock, "getX")),
                    toDouble(readCoord(minBlock, "getY")),
                    toDouble(readCoord(minBlock, "getZ")));
            Object bounds = instantiate(loadClass(BOUNDS_D),
                    toDouble(readCoord(minBlock, "getX")),
                    toDouble(readCoord(minBlock, "getY")),
                    toDouble(readCoord(minBlock, "getZ")),
                    toDouble(readCoord(maxBlock, "getX") + 1),
                    toDouble(readCoord(maxBlock, "getY") + 1),
                    toDouble(readCoord(maxBlock, "getZ") + 1));
            Object session = instantiate(loadClass(SAVE_SESSION), serverLevel, sourcePos, bounds);

            PhotomancyLifecycleCompat.setSavePhase(session, "SELECT_SUBLEVELS");
            PhotomancyLifecycleCompat.setSavePhase(session, "BUILD_FRAMES");
            // Any entries value that is not a List is treated as empty, giving zero frames and a
            // frame count of 0.
            List<?> sources = entries instanceof List<?> list ? list : List.of();
            List<FrameRecord> frames = new ArrayList<>();
            List<MapperRecord> mapperRecords = new ArrayList<>();
            int id = 0;
            for (Object entry : sources) {
                Object subLevel = invoke(entry, "ship");
                // Skipped entries do not use up an id, so the ids given out are always 0 to
                // frames.size() - 1 with no gaps.
                if (!isServerSubLevel(subLevel)) continue;

                Object plot = invoke(subLevel, "getPlot");
                // updateBoundingBox is optional: if the call fails, the bounds already stored on
                // the plot are used.
                tryInvoke(plot, "updateBoundingBox");
                Object plotBounds = invoke(plot, "getBoundingBox");
                if (plotBounds == null) continue;
                Object boundsI = instantiate(loadClass(BOUNDS_I), plotBounds);
                Object min = invoke(entry, "plotMin");
                Object pose = invoke(subLevel, "logicalPose");
                UUID sourceUuid = (UUID) invoke(subLevel, "getUniqueId");
                Object frame = instantiate(loadClass(FRAME), id, sourceUuid, subLevel, boundsI, min, pose);
                invoke(session, "addFrame", frame);
                frames.add(new FrameRecord(id, sourceUuid, subLevel, frame, boundsI, min));
                id++;
            }

            PhotomancyLifecycleCompat.setSavePhase(session, "BEFORE_BLOCKS");
            invokeStatic(loadClass(EVENTS), "saveBeforeBlocks", session);

            // The phase is set again before each frame so that it reads SAVE_BLOCKS while that
            // frame's blocks are recorded.
            for (FrameRecord frame : frames) {
                PhotomancyLifecycleCompat.setSavePhase(session, "SAVE_BLOCKS");
                recordSavedBlocks(session, serverLevel, frame, mapperRecords);
            }

            PhotomancyLifecycleCompat.setSavePhase(session, "AFTER_BLOCKS");
            invokeStatic(loadClass(EVENTS), "saveAfterBlocks", session);

            PhotomancyLifecycleCompat.setSavePhase(session, "AFTER_SAVE");
            invokeStatic(loadClass(EVENTS), "saveAfterEntities", session);

            PhotomancyLifecycleCompat.setSavePhase(session, "FINALIZE");
            Object extra = invoke(session, "globalExtraData");
            // When copy succeeds, the stored tag is separate from the session's live data. When it
            // fails, the session's own object is stored.
            Object copied = tryInvoke(extra, "copy");
            invoke(compound, "put", EXTRA_KEY, copied != null ? copied : extra);
            writeMapperRecords(compound, mapperRecords);
            invoke(compound, "putInt", FRAME_COUNT_KEY, frames.size());
            // Tags the schematic's "ships" list entries with their index as the blueprint id, the
            // key registerAssembled reads back during placement.
            annotateMasterShipIds(compound, frames.size());

            System.out.println("[Sable Schematics] Captured Photomancy connection sidecars frames="
                    + frames.size() + " mapperRecords=" + mapperRecords.size()
                    + " data=" + safeKeys(extra));
        } catch (Throwable throwable) {
            System.err.println("[Sable Schematics] Photomancy sidecar capture skipped: " + rootMessage(throwable));
            throwable.printStackTrace(System.err);
        }
    }

    /**
     * Clears any context left on this thread by a restore that never reached finishRestore. If the
     * API is missing, the schematic has no sidecar keys, or setup fails, no context is set, and
     * registerAssembled and finishRestore then do nothing.
     */
    public static void beginRestore(Object serverLevel, Object master) {
        RESTORE.remove();
        if (!available()) {
            return;
        }
        try {
            boolean hasExtra = containsCompound(master, EXTRA_KEY);
            boolean hasMapper = containsList(master, MAPPER_DATA_KEY);
            if (!hasExtra && !hasMapper) {
                System.out.println("[Sable Schematics] No Photomancy connection sidecars in this schematic");
                return;
            }
            // When only mapper data is present, the session starts with an empty compound as its
            // global extra data.
            Object extra = hasExtra
                    ? invoke(master, "getCompound", EXTRA_KEY)
                    : instantiate(loadClass(COMPOUND_TAG));
            // Placement positions come from each ship's plot origin in registerAssembled, so the
            // session's source position is fixed at zero.
            Object sourcePos = instantiate(loadClass(VECTOR3D), 0.0D, 0.0D, 0.0D);
            Object session = instantiate(loadClass(PLACE_SESSION), serverLevel, sourcePos, extra);
            PhotomancyLifecycleCompat.setPlacePhase(session, "ALLOCATE_SUBLEVELS");
            RestoreContext context = new RestoreContext(serverLevel, session, master);
            // Ships past the captured frames carry no stored id. Theirs follow the stored ids
            // 0 to frame_count - 1.
            context.nextFallbackId = ((Number) invoke(master, "getInt", FRAME_COUNT_KEY)).intValue();
            RESTORE.set(context);
            System.out.println("[Sable Schematics] Preparing Photomancy connection restore data="
                    + safeKeys(extra) + " mapperData=" + hasMapper);
        } catch (Throwable throwable) {
            System.err.println("[Sable Schematics] Photomancy restore setup failed: " + rootMessage(throwable));
            throwable.printStackTrace(System.err);
            RESTORE.remove();
        }
    }

    /**
     * Called once per placed ship. The id comes from the frame tag's stored id when it has one, or
     * else from the context's running fallback counter. A failure is logged and leaves this ship
     * unmapped, so finishRestore later skips its mapper records.
     */
    public static void registerAssembled(Object serverLevel, Object frameTag, Object assembledSubLevel) {
        RestoreContext context = RESTORE.get();
        if (context == null || assembledSubLevel == null) {
            return;
        }
        try {
            UUID sourceUuid = (UUID) invoke(frameTag, "getUUID", "source_uuid");
            int id = containsInt(frameTag, ID_KEY)
                    ? ((Number) invoke(frameTag, "getInt", ID_KEY)).intValue()
                    : context.nextFallbackId++;

            Object currentPlot = invoke(assembledSubLevel, "getPlot");
            tryInvoke(currentPlot, "updateBoundingBox");
            Object bounds = invoke(currentPlot, "getBoundingBox");
            if (bounds == null) {
                throw new IllegalStateException("placed Sable plot has no bounds");
            }
            // The min corner of the placed plot's bounds becomes the origin. Local positions for
            // this ship are measured from it here and in replayMapperRecords.
            Object origin = blockPos(readInt(bounds, "minX"), readInt(bounds, "minY"), readInt(bounds, "minZ"));
            PhotomancyLifecycleCompat.setPlacePhase(context.session, "BUILD_MAPPINGS");
            invoke(context.session, "mapSubLevel", id, sourceUuid, assembledSubLevel, origin);
            PhotomancyLifecycleCompat.setPlacePhase(context.session, "PLACE_BLOCK_STATES");
            int recorded = recordPlacedBlocks(context.session, assembledSubLevel, id, sourceUuid, bounds, origin);
            // Only ships that reach this line are added to the frames list, which
            // replayMapperRecords searches by id.
            context.frames.add(new PlacedFrame(id, sourceUuid, assembledSubLevel, bounds, origin));
            context.mapped++;
            System.out.println("[Sable Schematics] Mapped assembled ship for connection restore id="
                    + id + " source=" + sourceUuid + " blocks=" + recorded);
        } catch (Throwable throwable) {
            System.err.println("[Sable Schematics] Could not map assembled ship into Photomancy sidecars: "
                    + rootMessage(throwable));
            throwable.printStackTrace(System.err);
        }
    }

    /**
     * Runs the remaining place phases in a fixed order: before-blocks events, mapper replay under
     * LOAD_BLOCK_ENTITIES, after-block-entity tasks and events, then after-place events. The
     * finally block always clears the thread's context, even after a failure, so the next
     * beginRestore starts clean.
     */
    public static void finishRestore(Object serverLevel) {
        RestoreContext context = RESTORE.get();
        if (context == null) {
            return;
        }
        try {
            PhotomancyLifecycleCompat.setPlacePhase(context.session, "BEFORE_BLOCKS");
            invokeStatic(loadClass(EVENTS), "placeBeforeBlocks", context.session);

            PhotomancyLifecycleCompat.setPlacePhase(context.session, "LOAD_BLOCK_ENTITIES");
            int mapped = replayMapperRecords(context);

            PhotomancyLifecycleCompat.setPlacePhase(context.session, "AFTER_BLOCK_ENTITIES");
            PhotomancyLifecycleCompat.runAfterBlockEntityTasks(context.session);
            invokeStatic(loadClass(EVENTS), "placeAfterBlockEntities", context.session);
            // A second, optional call on the session itself; a failure here is ignored rather than
            // ending the restore.
            tryInvoke(context.session, "runAfterBlockEntityTasks");

            PhotomancyLifecycleCompat.setPlacePhase(context.session, "AFTER_PLACE");
            invokeStatic(loadClass(EVENTS), "placeAfterBlocks", context.session);
            PhotomancyLifecycleCompat.setPlacePhase(context.session, "FINALIZE");
            System.out.println("[Sable Schematics] Restored Photomancy connection sidecars across "
                    + context.mapped + " assembled ships mapperRecords=" + mapped);
        } catch (Throwable throwable) {
            System.err.println("[Sable Schematics] Photomancy connection restore failed: " + rootMessage(throwable));
            throwable.printStackTrace(System.err);
        } finally {
            RESTORE.remove();
        }
    }

    /**
     * Hands off to PhotomancyNativeSaveCompat, which receives the mapperRecords list that
     * writeMapperRecords later stores.
     */
    private static void recordSavedBlocks(
            Object session,
            Object serverLevel,
            FrameRecord frame,
            List<MapperRecord> mapperRecords
    ) throws Exception {
        PhotomancyNativeSaveCompat.recordSavedBlocks(session, serverLevel, frame, mapperRecords);
    }

    /**
     * Walks every block in the inclusive bounds, layer by layer (y, then z, then x), and records
     * each one that is not air with the session, along with its block entity. It returns how many
     * blocks were recorded.
     */
    private static int recordPlacedBlocks(
            Object session,
            Object assembledSubLevel,
            int id,
            UUID sourceUuid,
            Object bounds,
            Object origin
    ) throws Exception {
        int minX = readInt(bounds, "minX"), minY = readInt(bounds, "minY"), minZ = readInt(bounds, "minZ");
        int maxX = readInt(bounds, "maxX"), maxY = readInt(bounds, "maxY"), maxZ = readInt(bounds, "maxZ");
        int originX = readCoord(origin, "getX"), originY = readCoord(origin, "getY"), originZ = readCoord(origin, "getZ");
        int count = 0;
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    Object worldPos = blockPos(x, y, z);
                    Object plotState = invoke(assembledSubLevel, "getBlockState", worldPos);
                    // A block is skipped only when isAir returns TRUE. If that call fails or
                    // returns null, the block is still recorded.
                    if (Boolean.TRUE.equals(tryInvoke(plotState, "isAir"))) continue;
                    // Local positions are measured from the plot origin: world (12,5,8) with
                    // origin (10,0,8) gives local (2,5,0).
                    Object localPos = blockPos(x - originX, y - originY, z - originZ);
                    Object record = invoke(session, "recordPlacedBlock", id, sourceUuid, assembledSubLevel, localPos, worldPos, plotState, -1);
                    Object blockEntity = tryInvoke(assembledSubLevel, "getBlockEntity", worldPos);
                    invoke(session, "attachBlockEntity", record, blockEntity);
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Stores each mapper record as a compound holding sublevel_id, a three-int local_pos and the
     * mapper's tag. An empty list is still written, so the key is present after any capture that
     * gets this far.
     */
    private static void writeMapperRecords(Object compound, List<MapperRecord> records) throws Exception {
        Object list = instantiate(loadClass(LIST_TAG));
        for (MapperRecord record : records) {
            Object tag = instantiate(loadClass(COMPOUND_TAG));
            invoke(tag, "putInt", "sublevel_id", record.blueprintId);
            invoke(tag, "putIntArray", "local_pos", new int[] { record.x, record.y, record.z });
            invoke(tag, "put", "tag", record.tag);
            // Inserting at the current size appends, which keeps the list in the order the records
            // were collected.
            int index = ((Number) invoke(list, "size")).intValue();
            invoke(list, "addTag", index, tag);
        }
        invoke(compound, "put", MAPPER_DATA_KEY, list);
    }

    /**
     * Applies each stored mapper record to the block entity at its world position in the ship
     * mapped under the same id. It returns the number applied, and the log shows that against the
     * total.
     */
    private static int replayMapperRecords(RestoreContext context) throws Exception {
        if (!containsList(context.master, MAPPER_DATA_KEY)) {
            return 0;
        }
        Object list = invoke(context.master, "getList", MAPPER_DATA_KEY, 10);
        int size = ((Number) invoke(list, "size")).intValue();
        Map<Integer, PlacedFrame> byId = new HashMap<>();
        for (PlacedFrame frame : context.frames) {
            byId.put(frame.id, frame);
        }
        int replayed = 0;
        for (int i = 0; i < size; i++) {
            Object tag = invoke(list, "getCompound", i);
            int id = ((Number) invoke(tag, "getInt", "sublevel_id")).intValue();
            PlacedFrame frame = byId.get(id);
            // Records whose ship failed to map, or had no matching frame tag, are logged and
            // skipped rather than ending the replay.
            if (frame == null) {
                System.err.println("[Sable Schematics] Skipping mapper record for missing assembled ship id=" + id);
                continue;
            }
            int[] localPos = (int[]) invoke(tag, "getIntArray", "local_pos");
            if (localPos.length < 3) {
                continue;
            }
            int originX = readCoord(frame.origin, "getX");
            int originY = readCoord(frame.origin, "getY");
            int originZ = readCoord(frame.origin, "getZ");
            Object localBlockPos = blockPos(localPos[0], localPos[1], localPos[2]);
            // The stored local offset is added back to this placement's origin: local (2,5,0) with
            // origin (40,64,-8) gives world (42,69,-8).
            Object worldPos = blockPos(originX + localPos[0], originY + localPos[1], originZ + localPos[2]);
            Object blockEntity = tryInvoke(frame.subLevel, "getBlockEntity", worldPos);
            if (blockEntity == null) {
                continue;
            }
            Object state = invoke(frame.subLevel, "getBlockState", worldPos);
            Object data = invoke(tag, "getCompound", "tag");
            // When copy works, the mapper tag is copied so that the coordinate edits below leave
            // the schematic compound unchanged.
            Object copiedData = tryInvoke(data, "copy");
            data = copiedData != null ? copiedData : data;
            // Overwrites the tag's x, y and z with the new world position, so the block entity
            // loads at its placed location rather than where it was saved.
            invoke(data, "putInt", "x", originX + localPos[0]);
            invoke(data, "putInt", "y", originY + localPos[1]);
            invoke(data, "putInt", "z", originZ + localPos[2]);

            Object placeContext = instantiate(loadClass(PLACE_CTX),
                    context.session, frame.subLevel, id, frame.sourceUuid, localBlockPos, worldPos, state);
            // The mapper hooks run around loadWithComponents: the before hook can change data
            // before it loads, and the after hook sees the loaded block entity.
            PhotomancyLifecycleCompat.callStaticMaybeDeferred(loadClass(MAPPERS), "beforeLoadBlockEntity",
                    new Object[] { placeContext, blockEntity, data });
            Object registries = invoke(frame.subLevel, "registryAccess");
            invoke(blockEntity, "loadWithComponents", data, registries);
            PhotomancyLifecycleCompat.callStaticMaybeDeferred(loadClass(MAPPERS), "afterLoadBlockEntity",
                    new Object[] { placeContext, blockEntity, data });
            tryInvoke(blockEntity, "setChanged");
            replayed++;
        }
        System.out.println("[Sable Schematics] Replayed Photomancy block mapper data records="
                + replayed + "/" + size);
        return replayed;
    }

    /**
     * Writes ids 0 to n-1 into the first n entries of the "ships" list, where n is the smaller of
     * count and the list size. Any entries beyond count keep no id, which is why registerAssembled
     * uses fallback ids.
     */
    private static void annotateMasterShipIds(Object master, int count) throws Exception {
        Object ships = invoke(master, "getList", "ships", 10);
        int size = Math.min(count, ((Number) invoke(ships, "size")).intValue());
        for (int i = 0; i < size; i++) {
            invoke(invoke(ships, "getCompound", i), "putInt", ID_KEY, i);
        }
    }

    /**
     * All seven API classes must load for the bridge to count as present; any failure fixes the
     * result at FALSE. The check inside the lock stops two threads from both running it.
     */
    static boolean available() {
        Boolean local = available;
        if (local != null) return local;
        synchronized (PhotomancySidecarBridge.class) {
            if (available != null) return available;
            try {
                loadClass(SAVE_SESSION); loadClass(PLACE_SESSION); loadClass(EVENTS);
                loadClass(FRAME); loadClass(MAPPERS); loadClass(SAVE_CTX); loadClass(PLACE_CTX);
                available = Boolean.TRUE;
                System.out.println("[Sable Schematics] Sable Photomancy compatibility bridge active");
            } catch (Throwable ignored) {
                available = Boolean.FALSE;
            }
            return available;
        }
    }

    private static boolean isServerSubLevel(Object subLevel) {
        try {
            return Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel").isInstance(subLevel);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * If the typed contains call fails, the fallback treats the key as present when getCompound
     * returns a value that does not report isEmpty as TRUE.
     */
    private static boolean containsCompound(Object compound, String key) {
        try {
            return Boolean.TRUE.equals(invoke(compound, "contains", key, 10));
        } catch (Throwable ignored) {
            try {
                Object value = invoke(compound, "getCompound", key);
                return value != null && !Boolean.TRUE.equals(tryInvoke(value, "isEmpty"));
            } catch (Throwable ignored2) {
                return false;
            }
        }
    }

    private static boolean containsList(Object compound, String key) {
        try {
            return Boolean.TRUE.equals(invoke(compound, "contains", key, 9));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean containsInt(Object compound, String key) {
        try {
            return Boolean.TRUE.equals(invoke(compound, "contains", key, 3));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object blockPos(int x, int y, int z) throws Exception {
        return instantiate(loadClass(BLOCK_POS), x, y, z);
    }

    private static int readCoord(Object pos, String method) throws Exception {
        return ((Number) invoke(pos, method)).intValue();
    }

    private static int readInt(Object bounds, String field) throws Exception {
        return ((Number) invoke(bounds, field)).intValue();
    }

    /**
     * Widens an int to double so that it boxes to Double, since argsMatch performs no numeric
     * widening (an Integer never matches a double parameter).
     */
    private static double toDouble(int value) {
        return value;
    }

    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        return Class.forName(name);
    }

    /**
     * Public constructors are tried first, then declared ones made accessible. The first whose
     * parameters argsMatch accepts is used, in the order reflection lists them.
     */
    private static Object instantiate(Class<?> type, Object... args) throws Exception {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (argsMatch(constructor.getParameterTypes(), args)) {
                return constructor.newInstance(args);
            }
        }
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (argsMatch(constructor.getParameterTypes(), args)) {
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException("constructor " + type.getName() + " args=" + Arrays.toString(args));
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        return PhotomancyReflectionCompat.call(target, name, args);
    }

    /**
     * Returns null when the call fails for any reason, so callers cannot tell a failure from a
     * real null result.
     */
    private static Object tryInvoke(Object target, String name, Object... args) {
        try {
            return invoke(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object invokeStatic(Class<?> type, String name, Object... args) throws Exception {
        Method method = findMethod(type, name, args, true);
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw unwrapInvocation(e);
        }
    }

    /**
     * Public methods, inherited ones included, are searched first. Then the declared methods of
     * the type and each superclass are searched, and a match there is made accessible. With
     * requireStatic, instance methods are passed over.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args, boolean requireStatic)
            throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name)
                    && (!requireStatic || Modifier.isStatic(method.getModifiers()))
                    && argsMatch(method.getParameterTypes(), args)) {
                return method;
            }
        }
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(name)
                        && (!requireStatic || Modifier.isStatic(method.getModifiers()))
                        && argsMatch(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " args=" + Arrays.toString(args));
    }

    /**
     * A null argument matches any non-primitive parameter. A non-null argument must be an instance
     * of the parameter type, with primitives compared through their wrapper class.
     */
    private static boolean argsMatch(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            if (args[i] == null) {
                if (parameters[i].isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (!boxed(parameters[i]).isAssignableFrom(args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == Integer.TYPE) return Integer.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Character.TYPE) return Character.class;
        return type;
    }

    /**
     * Returns a checked or runtime cause for the caller to throw, rethrows an Error cause
     * directly, and otherwise returns the wrapper itself.
     */
    private static Exception unwrapInvocation(InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause instanceof Exception exception) return exception;
        if (cause instanceof Error error) throw error;
        return e;
    }

    private static String safeKeys(Object compound) {
        try {
            return String.valueOf(invoke(compound, "getAllKeys"));
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * Follows the cause chain to its end, stopping if a throwable names itself as its cause, so
     * the log shows the innermost failure.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root) root = root.getCause();
        return root.getClass().getSimpleName() + ": " + root.getMessage();
    }

    /**
     * State for one restore on one thread: the place session, the schematic compound, the ships
     * mapped so far, and the counter for ships that carry no stored id.
     */
    private static final class RestoreContext {
        final Object level;
        final Object session;
        final Object master;
        final List<PlacedFrame> frames = new ArrayList<>();
        int mapped;
        int nextFallbackId;
        RestoreContext(Object level, Object session, Object master) {
            this.level = level;
            this.session = session;
            this.master = master;
        }
    }

    /**
     * FrameRecord ties a saved frame id to its sub-level and plot bounds; PlacedFrame does the
     * same for a placed ship and its origin; MapperRecord holds one block entity's mapper tag at a
     * local position under a frame id.
     */
    private record FrameRecord(int id, UUID sourceUuid, Object subLevel, Object frame, Object bounds, Object origin) {}
    private record PlacedFrame(int id, UUID sourceUuid, Object subLevel, Object bounds, Object origin) {}
    private record MapperRecord(int blueprintId, int x, int y, int z, Object tag) {}
}
