/*
 * Records which pneumatic cylinder bases are joined to which piston heads across a batch of
 * assembled ships, stores those links in the schematic, and re-joins the matching block entities
 * after the schematic is placed again. capture writes the link list under KEY. Restoring needs
 * three calls in order on one thread: beginRestore loads the list into the thread-local context,
 * registerAssembled records one coordinate frame per placed ship, and finishRestore maps each link
 * into the new ships and wires the block entities together. All game objects are reached by
 * reflection through call and findMethod, so every game type is handled as a plain Object.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PneumaticDirectBridge {

    /**
     * Per-thread state shared by beginRestore, registerAssembled and finishRestore;
     * registerAssembled records nothing unless a context is set on the calling thread.
     */
    private static final ThreadLocal<RestoreContext> RESTORE = new ThreadLocal<>();
    private static final String KEY = "sable_schematics_pneumatic_connections";
    private static final String BASE_ID = "create_ruthless_industrialism:pneumatic_cylinder";
    private static final String LEGACY_BASE_ID = "create_linear_motion_simulated:pneumatic_cylinder";

    private PneumaticDirectBridge() {}

    /**
     * Works in two passes: the first maps each assembled ship's unique id to its plot minimum
     * corner, so a head on any ship in the batch can be converted to that ship's local
     * coordinates; the second scans each ship template for assembled cylinder bases. Any
     * exception, including a cast failure on an id, ends the whole capture and is only logged.
     */
    public static void capture(final Object schematic, final Object assembled) {
        if (schematic == null || !(assembled instanceof Iterable<?> ships)) return;
        try {
            final Map<UUID, int[]> minByShip = new HashMap<>();
            final List<Object> assembledShips = new ArrayList<>();
            for (final Object entry : ships) {
                assembledShips.add(entry);
                final UUID id = (UUID) call(call(entry, "ship"), "getUniqueId");
                minByShip.put(id, xyz(call(entry, "plotMin")));
            }
            final Object links = newInstance("net.minecraft.nbt.ListTag");
            final Set<String> seen = new HashSet<>();
            int captured = 0;
            int skipped = 0;
            for (final Object entry : assembledShips) {
                final UUID baseShipId = (UUID) call(call(entry, "ship"), "getUniqueId");
                // Type 10 is the NBT compound tag id, so this reads the template's block entries
                // as compounds.
                final Object list = call(call(entry, "template"), "getList", "blocks", 10);
                final int size = intCall(list, "size");
                for (int i = 0; i < size; i++) {
                    final Object block = call(list, "getCompound", i);
                    // Entries without a compound "nbt" tag carry no block entity data and cannot
                    // be cylinder bases.
                    if (!boolCall(block, "contains", "nbt", 10)) continue;
                    final Object nbt = call(block, "getCompound", "nbt");
                    final String id = String.valueOf(call(nbt, "getString", "id"));
                    if (!BASE_ID.equals(id) && !LEGACY_BASE_ID.equals(id)) continue;
                    if (!boolCall(nbt, "getBoolean", "Assembled")) continue;
                    // A base flagged as assembled but lacking its head sub-level id or head
                    // position cannot be linked, so it is counted as skipped.
                    if (!boolCall(nbt, "hasUUID", "PistonHeadSubLevelId")
                            || !boolCall(nbt, "contains", "PistonHeadPos", 10)) {
                        skipped++;
                        continue;
                    }
                    // Type 3 is the NBT int tag id; "pos" holds the block's x, y, z inside the
                    // template.
                    final int[] baseLocal = intList(call(block, "getList", "pos", 3));
                    final UUID headShipId = (UUID) call(nbt, "getUUID", "PistonHeadSubLevelId");
                    final int[] headMin = minByShip.get(headShipId);
                    final int[] headGlobal = nbtBlockPos(nbt, "PistonHeadPos");
                    // headMin is null when the head's ship is not part of this batch, so a link to
                    // an outside ship is skipped.
                    if (baseLocal.length < 3 || headMin == null || headGlobal == null) {
                        skipped++;
                        continue;
                    }
                    // Converts the head's world position into its ship's local frame, e.g. head
                    // (1030, 70, -2000) minus plot minimum (1024, 64, -2048) gives (6, 6, 48).
                    final int[] headLocal = new int[]{
                            headGlobal[0] - headMin[0],
                            headGlobal[1] - headMin[1],
                            headGlobal[2] - headMin[2]
                    };
                    // One link per base block; a repeated base is dropped without being counted as
                    // captured or skipped.
                    final String key = baseShipId + ":" + Arrays.toString(baseLocal);
                    if (!seen.add(key)) continue;
                    final Object tag = newInstance("net.minecraft.nbt.CompoundTag");
                    call(tag, "putUUID", "base_ship", baseShipId);
                    call(tag, "putIntArray", "base_local", baseLocal);
                    call(tag, "putUUID", "head_ship", headShipId);
                    call(tag, "putIntArray", "head_local", headLocal);
                    call(tag, "putFloat", "extension", floatCall(nbt, "getFloat", "Extension"));
                    call(tag, "putFloat", "target_extension", floatCall(nbt, "getFloat", "TargetExtension"));
                    nbtAdd(links, tag);
                    captured++;
                }
            }
            // The list is written only after every entry succeeds, so a failed capture leaves the
            // key off the schematic.
            call(schematic, "put", KEY, links);
            System.out.println("[Sable Schematics] Direct pneumatic graph captured links=" + captured + " skipped=" + skipped);
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Direct pneumatic capture failed: " + root(t));
        }
    }

    /**
     * Clears any earlier context first, so a failed setup leaves no context and the later
     * registerAssembled and finishRestore calls do nothing. Entries missing either ship UUID are
     * dropped; a context is still armed when the list is empty.
     */
    public static void beginRestore(final Object schematic) {
        RESTORE.remove();
        if (schematic == null) return;
        try {
            final Object list = call(schematic, "getList", KEY, 10);
            final int size = intCall(list, "size");
            final List<Link> links = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                final Object tag = call(list, "getCompound", i);
                if (!boolCall(tag, "hasUUID", "base_ship") || !boolCall(tag, "hasUUID", "head_ship")) continue;
                links.add(new Link(
                        (UUID) call(tag, "getUUID", "base_ship"),
                        intArray(call(tag, "getIntArray", "base_local")),
                        (UUID) call(tag, "getUUID", "head_ship"),
                        intArray(call(tag, "getIntArray", "head_local")),
                        floatCall(tag, "getFloat", "extension"),
                        floatCall(tag, "getFloat", "target_extension")
                ));
            }
            RESTORE.set(new RestoreContext(links));
            if (!links.isEmpty())
                System.out.println("[Sable Schematics] Direct pneumatic restore armed links=" + links.size());
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Direct pneumatic restore setup failed: " + root(t));
        }
    }

    /**
     * Keys the frame by the ship tag's "source_uuid", which must be the ship id that capture
     * stored in base_ship or head_ship, and pairs it with the new sub-level's id and the anchors
     * restoredPos needs. Any null argument or a missing context makes this a no-op; errors are
     * only logged.
     */
    public static void registerAssembled(final Object shipTag, final Object subLevel,
                                            final Object anchor, final Object placementSettings,
                                            final Object assemblyAnchor) {
        final RestoreContext context = RESTORE.get();
        if (context == null || shipTag == null || subLevel == null || anchor == null
                || placementSettings == null || assemblyAnchor == null) return;
        try {
            final UUID oldId = (UUID) call(shipTag, "getUUID", "source_uuid");
            final UUID newId = (UUID) call(subLevel, "getUniqueId");
            final Object plot = call(subLevel, "getPlot");
            final Object center = call(plot, "getCenterBlock");
            // An absent or short build_offset becomes (0, 0, 0), so restoredPos can always read
            // three entries.
            int[] buildOffset = intArray(call(shipTag, "getIntArray", "build_offset"));
            if (buildOffset.length < 3) {
                buildOffset = new int[]{0, 0, 0};
            }
            context.frames.put(oldId, new Frame(subLevel, newId, xyz(center),
                    xyz(anchor), placementSettings, xyz(assemblyAnchor), buildOffset));
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Direct pneumatic frame registration failed: " + root(t));
        }
    }

    /**
     * Removes the context before doing any work, so a second call or a later restore never sees
     * these links again. Each link is processed on its own: a missing frame, a missing block
     * entity or a thrown error counts that link as skipped and moves on to the next.
     */
    public static void finishRestore(final Object level) {
        final RestoreContext context = RESTORE.get();
        RESTORE.remove();
        if (context == null || context.links.isEmpty()) return;
        int restored = 0;
        int skipped = 0;
        for (final Link link : context.links) {
            try {
                final Frame base = context.frames.get(link.baseShip);
                final Frame head = context.frames.get(link.headShip);
                if (base == null || head == null) {
                    skipped++;
                    continue;
                }
                final Object basePos = restoredPos(base, link.baseLocal);
                final Object headPos = restoredPos(head, link.headLocal);
                final Object baseBe = blockEntity(base.subLevel, level, basePos);
                final Object headBe = blockEntity(head.subLevel, level, headPos);
                if (baseBe == null || headBe == null) {
                    skipped++;
                    System.err.println("[Sable Schematics] Direct pneumatic restore skipped missing BE"
                            + " base=" + basePos + " head=" + headPos);
                    continue;
                }
                // Only setPistonHeadActor goes through call, so its failure skips the link; the
                // following steps use tryCall, which ignores absent methods or errors and still
                // lets the link count as restored.
                call(baseBe, "setPistonHeadActor", headPos, head.freshUuid);
                tryCall(headBe, "setParent", baseBe);
                tryCall(headBe, "setAssembling", false);
                tryCall(baseBe, "associateHeadWithParent");
                tryCall(baseBe, "queueConnectivityUpdate");
                restored++;
            } catch (Throwable t) {
                skipped++;
                System.err.println("[Sable Schematics] Direct pneumatic restore link failed: " + root(t));
            }
        }
        System.out.println("[Sable Schematics] Direct pneumatic restore restored=" + restored
                + " skipped=" + skipped);
    }

    /**
     * Looks in the ship's sub-level first and falls back to the level when the sub-level yields
     * nothing or the lookup throws.
     */
    private static Object blockEntity(final Object subLevel, final Object level, final Object pos) {
        Object be = tryCall(subLevel, "getBlockEntity", pos);
        if (be == null) be = tryCall(level, "getBlockEntity", pos);
        return be;
    }

    /**
     * Adds the build offset to the captured local position, passes it through the placement
     * settings, shifts it by the schematic anchor, then moves it from the assembly anchor onto the
     * plot centre. With identity settings, offset (1,0,0), local (2,3,4), schematic anchor
     * (100,64,100), assembly anchor (100,64,100) and plot centre (0,0,0), this gives (3,3,4).
     * Offset and local must each hold three values.
     */
    private static Object restoredPos(final Frame frame, final int[] local) throws Exception {
        final int[] offset = frame.buildOffset;
        final Object buildPos = blockPos(offset[0] + local[0], offset[1] + local[1],
                offset[2] + local[2]);
        final int[] relative = xyz(calculateRelativePosition(frame.settings, buildPos));
        final int sx = frame.schematicAnchor[0] + relative[0];
        final int sy = frame.schematicAnchor[1] + relative[1];
        final int sz = frame.schematicAnchor[2] + relative[2];
        return blockPos(
                frame.plotCenter[0] + sx - frame.assemblyAnchor[0],
                frame.plotCenter[1] + sy - frame.assemblyAnchor[1],
                frame.plotCenter[2] + sz - frame.assemblyAnchor[2]);
    }

    /**
     * Picks the static two-argument StructureTemplate method whose parameter types accept these
     * argument classes, and throws NoSuchMethodException when none does.
     */
    private static Object calculateRelativePosition(final Object settings, final Object pos) throws Exception {
        final Class<?> template = Class.forName("net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate");
        for (Method method : template.getDeclaredMethods()) {
            if (method.getName().equals("calculateRelativePosition")
                    && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 2
                    && method.getParameterTypes()[0].isAssignableFrom(settings.getClass())
                    && method.getParameterTypes()[1].isAssignableFrom(pos.getClass())) {
                method.setAccessible(true);
                return method.invoke(null, settings, pos);
            }
        }
        throw new NoSuchMethodException("StructureTemplate.calculateRelativePosition");
    }

    private static Object blockPos(final int x, final int y, final int z) throws Exception {
        final Class<?> blockPos = Class.forName("net.minecraft.core.BlockPos");
        return blockPos.getConstructor(int.class, int.class, int.class).newInstance(x, y, z);
    }

    /**
     * Reads a compound holding X, Y and Z ints; intCall returns 0 for any component whose value is
     * not a number.
     */
    private static int[] nbtBlockPos(final Object tag, final String key) throws Exception {
        final Object pos = call(tag, "getCompound", key);
        return new int[]{
                intCall(pos, "getInt", "X"),
                intCall(pos, "getInt", "Y"),
                intCall(pos, "getInt", "Z")
        };
    }

    /**
     * Reads each element of an NBT list as an int, so a list of length n yields an array of length
     * n.
     */
    private static int[] intList(final Object list) throws Exception {
        final int size = intCall(list, "size");
        int[] out = new int[size];
        for (int i = 0; i < size; i++) out[i] = intCall(list, "getInt", i);
        return out;
    }

    /**
     * Anything other than an int[] becomes an empty array, which the length checks in callers then
     * reject or replace.
     */
    private static int[] intArray(final Object value) {
        return value instanceof int[] a ? a : new int[0];
    }

    private static int[] xyz(final Object pos) throws Exception {
        return new int[]{intCall(pos, "getX"), intCall(pos, "getY"), intCall(pos, "getZ")};
    }

    /**
     * Requires a public no-argument constructor on the named class.
     */
    private static Object newInstance(final String name) throws Exception {
        return Class.forName(name).getConstructor().newInstance();
    }

    /**
     * Invokes the first static two-argument method named "add" on NbtCompat with the list and the
     * value, and throws NoSuchMethodException if there is none.
     */
    private static void nbtAdd(final Object list, final Object value) throws Exception {
        final Class<?> nbtCompat = Class.forName("dev.evletia.sableschematics.compat.NbtCompat");
        for (Method method : nbtCompat.getDeclaredMethods()) {
            if (method.getName().equals("add")
                    && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 2) {
                method.setAccessible(true);
                method.invoke(null, list, value);
                return;
            }
        }
        throw new NoSuchMethodException("NbtCompat.add");
    }

    /**
     * A non-Boolean or null result counts as false.
     */
    private static boolean boolCall(final Object target, final String name,
                                     final Object... args) throws Exception {
        return call(target, name, args) instanceof Boolean b && b;
    }

    /**
     * A non-numeric or null result becomes 0.
     */
    private static int intCall(final Object target, final String name,
                                final Object... args) throws Exception {
        final Object value = call(target, name, args);
        return value instanceof Number n ? n.intValue() : 0;
    }

    /**
     * A non-numeric or null result becomes 0f.
     */
    private static float floatCall(final Object target, final String name,
                                    final Object... args) throws Exception {
        final Object value = call(target, name, args);
        return value instanceof Number n ? n.floatValue() : 0f;
    }

    /**
     * Returns null when the target is null or when the lookup or the invocation throws, so
     * optional steps never abort the caller.
     */
    private static Object tryCall(final Object target, final String name, final Object... args) {
        if (target == null) return null;
        try {
            return call(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike tryCall, throws on a null target or when no method matches; setAccessible lets it
     * reach non-public methods found by findMethod.
     */
    private static Object call(final Object target, final String name,
                                final Object... args) throws Exception {
        if (target == null) throw new NullPointerException("target for " + name);
        final Method method = findMethod(target.getClass(), name, args);
        if (method == null)
            throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Searches the declared methods of the class and then of each superclass, so private and
     * protected methods are found; it then searches the public methods, which also include
     * interface defaults. The first method with the right name, arity and compatible arguments
     * wins, and the JVM does not fix the order of overloads within a class.
     */
    private static Method findMethod(final Class<?> type, final String name,
                                                        final Object... args) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length)
                    continue;
                if (compatible(method.getParameterTypes(), args)) return method;
            }
            current = current.getSuperclass();
        }
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length)
                continue;
            if (compatible(method.getParameterTypes(), args)) return method;
        }
        return null;
    }

    /**
     * A null argument matches any parameter type; primitive parameters are boxed so that boxed
     * arguments can match them.
     */
    private static boolean compatible(final Class<?>[] types, final Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) continue;
            final Class<?> expected = wrap(types[i]);
            if (!expected.isAssignableFrom(args[i].getClass())) return false;
        }
        return true;
    }

    /**
     * Maps each primitive type to its wrapper class so isAssignableFrom can compare it with a
     * boxed argument.
     */
    private static Class<?> wrap(final Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        return type;
    }

    /**
     * Follows the cause chain to its last element, so the log shows the innermost exception rather
     * than a reflection wrapper.
     */
    private static String root(final Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        return current.toString();
    }

    /**
     * The links loaded by beginRestore plus the frames registered so far, keyed by each ship's
     * captured id.
     */
    private static final class RestoreContext {
        final List<Link> links;
        final Map<UUID, Frame> frames = new HashMap<>();

        RestoreContext(final List<Link> links) {
            this.links = links;
        }
    }

    /**
     * One captured base-to-head link, with both positions in the local coordinates of their own
     * ships.
     */
    private record Link(UUID baseShip, int[] baseLocal, UUID headShip, int[] headLocal,
                        float extension, float targetExtension) {}

    /**
     * Where a captured ship landed: its new sub-level and id, its plot centre, the schematic and
     * assembly anchors, the placement settings and the build offset that restoredPos combines.
     */
    private record Frame(Object subLevel, UUID freshUuid, int[] plotCenter,
                         int[] schematicAnchor, Object settings, int[] assemblyAnchor,
                         int[] buildOffset) {}
}
