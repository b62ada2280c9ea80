/*
 * Copies rope strand colors into saved ship records and writes them back after the ships are
 * placed again, reaching every game and mod class by name through reflection. `capture` walks the
 * frame list and the `ships` list together by index. For each frame it scans the template with
 * `ownedStrands`, looks each strand UUID up in the color map held by the saved-data object, and
 * writes the entries under `KEY`. `restoreActive` reads the frames of the active spawn context and
 * rebuilds the stored entries keyed by position. It then finds the block entity now at each
 * position and maps that block entity's owned strand UUID to the recovered color. The saved-data
 * class is looked up once and cached; each public method logs a failure and returns 0 or what it
 * had collected, rather than throwing.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Reflective support for Dyeable Ropes strand colors.
 *
 * On capture, the colors of the strands owned by each saved ship are stored in the ship
 * record by relative block position. On restore, each stored color is looked up again and
 * assigned to the UUID of the strand now owned by the block entity at that position.
 */
public final class DyeableRopeColorBridge {
    /**
     * NBT type id for compound tags, passed to `getList` and `contains` so only compound entries
     * match.
     */
    private static final int TAG_COMPOUND = 10;
    /**
     * Key of the per-ship list that `capture` writes into each ship record and `storedRecords`
     * reads back; both sides must use the same string.
     */
    private static final String KEY = "sable_dyeable_rope_colors_v1";

    /**
     * Candidate class names for the saved data, tried in this order by `findDataClass`; the first
     * one that loads is kept.
     */
    private static final String[] DATA_CLASSES = {
            "dev.matejhozlar.dyeableropes.DyedStrandSavedData",
            "dev.matejhozlar.dyeableropes.data.DyedStrandSavedData",
            "dev.matejhozlar.dyeableropes.saveddata.DyedStrandSavedData",
            "dev.matejhozlar.dyeableropes.world.DyedStrandSavedData",
            "dev.matejhozlar.dyeableropes.server.DyedStrandSavedData"
    };

    /**
     * Cached result of the one-time class lookup, null when no candidate loaded; volatile so the
     * unlocked fast path in `findDataClass` sees the value written inside the lock.
     */
    private static volatile Class<?> dataClass;
    /**
     * Written after `dataClass`, so a reader that sees true also sees the final `dataClass`,
     * including a null result that must not start another search.
     */
    private static volatile boolean classLookupDone;

    private DyeableRopeColorBridge() {
    }

    /**
     * One strand found in a template: `relativePos` is the block's three-int position taken from
     * its `pos` entry, and `strandUuid` is parsed from `nbt.Strand.uuid`.
     */
    public record StrandRef(int[] relativePos, UUID strandUuid) {
    }

    /**
     * Returns the entries of `template.blocks` whose `nbt` holds a `Strand` compound with a
     * parseable uuid and a readable position, in list order. A null template gives an empty list.
     * On a failure, what was collected so far is returned and the cause is logged.
     */
    public static List<StrandRef> ownedStrands(Object template) {
        List<StrandRef> out = new ArrayList<>();
        if (template == null) return out;
        try {
            Object blocks = invoke(template, "getList", "blocks", TAG_COMPOUND);
            if (blocks == null) return out;
            int size = number(invoke(blocks, "size"));
            for (int i = 0; i < size; i++) {
                Object blockTag = invoke(blocks, "getCompound", i);
                // Entries without `nbt` or `Strand` are skipped rather than ending the scan, so
                // ordinary blocks pass through.
                if (!containsCompound(blockTag, "nbt")) continue;
                Object nbt = invoke(blockTag, "getCompound", "nbt");
                if (!containsCompound(nbt, "Strand")) continue;
                Object strand = invoke(nbt, "getCompound", "Strand");
                String uuidString = String.valueOf(invoke(strand, "getString", "uuid"));
                if (uuidString == null || uuidString.isBlank()) continue;
                UUID uuid;
                // A malformed uuid string skips only this entry.
                try {
                    uuid = UUID.fromString(uuidString);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                int[] pos = null;
                // The position is first read through `get("pos")` and `pos3`; if that yields
                // nothing, it is retried through `getList` with element type 3.
                try {
                    pos = pos3(invoke(blockTag, "get", "pos"));
                } catch (Throwable ignored) {
                }
                if (pos == null) {
                    try {
                        pos = pos3(invoke(blockTag, "getList", "pos", 3));
                    } catch (Throwable ignored) {
                    }
                }
                // A strand without a usable position can never be matched on restore, so it is
                // left out.
                if (pos == null) continue;
                out.add(new StrandRef(pos, uuid));
            }
        } catch (Throwable t) {
            // The catch falls through to return the partial list rather than an empty one.
            System.err.println("[Sable Schematics] Dyeable rope strand scan failed: " + root(t));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static int capture(Object level, Object subLevelFrames, Object saveData) {
        try {
            Map<Object, Object> map = colorMap(level);
            if (map == null || !(subLevelFrames instanceof List<?> frames)) return 0;
            Object ships = invoke(saveData, "getList", "ships", TAG_COMPOUND);
            int shipCount = number(invoke(ships, "size"));
            int captured = 0;
            // Frames and ship records are matched only by index, so both lists must be in the same
            // order; surplus entries on the longer side are ignored.
            for (int i = 0; i < frames.size() && i < shipCount; i++) {
                Object frame = frames.get(i);
                Object template = invoke(frame, "template");
                Object record = invoke(ships, "getCompound", i);
                Object dst = newTag("net.minecraft.nbt.ListTag");
                int perShip = 0;
                for (StrandRef ref : ownedStrands(template)) {
                    Object color = map.get(ref.strandUuid());
                    if (color == null) continue;
                    Object tag = newTag("net.minecraft.nbt.CompoundTag");
                    putInt(tag, "x", ref.relativePos()[0]);
                    putInt(tag, "y", ref.relativePos()[1]);
                    putInt(tag, "z", ref.relativePos()[2]);
                    putString(tag, "old_uuid", ref.strandUuid().toString());
                    // The class name and color name let `resolveColor` rebuild the color object
                    // when the old UUID is no longer in the map.
                    putString(tag, "color_class", color.getClass().getName());
                    putString(tag, "color_name", colorName(color));
                    invoke(dst, "add", tag);
                    perShip++;
                    captured++;
                }
                // The list is attached only when it holds at least one entry, so ships without
                // colored strands keep their record unchanged.
                if (perShip > 0) invoke(record, "put", KEY, dst);
            }
            if (captured > 0) {
                System.out.println("[Sable Schematics] Captured Dyeable Ropes strand colors=" + captured);
            }
            return captured;
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Dyeable Ropes color capture failed: " + root(t));
            return 0;
        }
    }

    /**
     * For each frame of the active context, matches every strand in the frame's template to a
     * color, finds the block entity now at `newPlotMin` plus the strand's relative position, and
     * maps that entity's owned strand UUID to the color. It returns the count restored. The result
     * is 0 when there is no color map, no active context, no iterable `frames` field, or a
     * failure.
     */
    public static int restoreActive(Object level) {
        try {
            Map<Object, Object> map = colorMap(level);
            if (map == null) return 0;
            // Without a current spawn context there are no frames to process.
            Object ctx = activeContext();
            if (ctx == null) return 0;
            if (!(field(ctx, "frames") instanceof Iterable<?> frames)) return 0;
            int restored = 0;
            for (Object frame : frames) {
                Object shipTag = field(frame, "shipTag");
                Object template = containsCompound(shipTag, "template")
                        ? invoke(shipTag, "getCompound", "template")
                        : null;
                Map<String, ColorRecord> records = storedRecords(shipTag);
                int[] newMin = (int[]) field(frame, "newPlotMin");
                Object loadedSubLevel = field(frame, "subLevel");
                // The loaded sub-level's own level is preferred for the block entity lookup; the
                // given level is used when `getLevel` is absent or returns null.
                Object placementLevel = tryInvoke(loadedSubLevel, "getLevel");
                if (placementLevel == null) placementLevel = level;
                for (StrandRef ref : ownedStrands(template)) {
                    // Stored entries are keyed by position string, so a strand at relative
                    // {1,0,-2} takes the entry saved under "1,0,-2".
                    ColorRecord record = records.get(posKey(ref.relativePos()));
                    Object color = record == null ? null : resolveColor(record, map);
                    // When no stored entry resolves, falls back to the color still mapped to the
                    // template's old UUID.
                    if (color == null) color = map.get(ref.strandUuid());
                    if (color == null) continue;
                    Object blockEntity = blockEntityAt(placementLevel, newMin, ref.relativePos());
                    UUID newUuid = ownedStrandUuid(blockEntity);
                    // A missing block entity or one with no owned strand leaves this strand
                    // uncolored.
                    if (newUuid == null) continue;
                    // Adds an entry for the new UUID; the old UUID's entry stays in the map.
                    map.put(newUuid, color);
                    restored++;
                }
            }
            if (restored > 0) {
                // The saved data is marked dirty only when entries were added, so the new colors
                // are persisted.
                markDataDirty(level);
                System.out.println("[Sable Schematics] Restored Dyeable Ropes strand colors=" + restored);
            }
            return restored;
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Dyeable Ropes color restore failed: " + root(t));
            return 0;
        }
    }

    private record ColorRecord(String oldUuid, String colorClass, String colorName) {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ColorRecord> storedRecords(Object shipTag) throws Exception {
        Map<String, ColorRecord> out = new HashMap<>();
        if (shipTag == null || !containsList(shipTag, KEY)) return out;
        Object list = invoke(shipTag, "getList", KEY, TAG_COMPOUND);
        int size = number(invoke(list, "size"));
        for (int i = 0; i < size; i++) {
            Object tag = invoke(list, "getCompound", i);
            int[] pos = {
                    number(invoke(tag, "getInt", "x")),
                    number(invoke(tag, "getInt", "y")),
                    number(invoke(tag, "getInt", "z"))
            };
            out.put(posKey(pos), new ColorRecord(
                    String.valueOf(invoke(tag, "getString", "old_uuid")),
                    String.valueOf(invoke(tag, "getString", "color_class")),
                    String.valueOf(invoke(tag, "getString", "color_name"))));
        }
        return out;
    }

    /**
     * Tries three sources in order: the color still mapped to the old UUID, then an enum constant
     * of the stored class named by `colorName`, then the first non-null result of a static
     * `valueOf`, `byName` or `fromName(String)` declared on that class. It returns null if all
     * three fail, and every error is swallowed.
     */
    private static Object resolveColor(ColorRecord record, Map<Object, Object> map) {
        try {
            if (record.oldUuid() != null && !record.oldUuid().isBlank()) {
                Object color = map.get(UUID.fromString(record.oldUuid()));
                if (color != null) return color;
            }
        } catch (Throwable ignored) {
        }
        try {
            // Loaded without initializing, through this class's loader, so the stored class must
            // be visible to it.
            Class<?> cls = Class.forName(record.colorClass(), false, DyeableRopeColorBridge.class.getClassLoader());
            if (cls.isEnum()) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object enumValue = Enum.valueOf((Class<? extends Enum>) cls, record.colorName());
                return enumValue;
            }
            // Only methods declared directly on the class, and only static ones, are tried.
            for (String methodName : new String[] { "valueOf", "byName", "fromName" }) {
                try {
                    Method m = cls.getDeclaredMethod(methodName, String.class);
                    if (Modifier.isStatic(m.getModifiers())) {
                        m.setAccessible(true);
                        Object out = m.invoke(null, record.colorName());
                        if (out != null) return out;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Reads the static `TYPE` field of the rope holder behaviour class, asks the block entity for
     * that behaviour, then returns the UUID of its owned strand. Any missing step or error yields
     * null.
     */
    private static UUID ownedStrandUuid(Object blockEntity) {
        if (blockEntity == null) return null;
        try {
            Class<?> behaviour = Class.forName(
                    "dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior",
                    false, DyeableRopeColorBridge.class.getClassLoader());
            Field typeField = behaviour.getDeclaredField("TYPE");
            typeField.setAccessible(true);
            Object type = typeField.get(null);
            Object bb = tryInvoke(blockEntity, "getBehaviour", type);
            if (bb == null) return null;
            Object strand = tryInvoke(bb, "getOwnedStrand");
            if (strand == null) return null;
            Object uuid = tryInvoke(strand, "getUUID");
            return uuid instanceof UUID out ? out : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds an absolute `BlockPos` by adding plotMin and relative on each axis, then asks the
     * level for the block entity there. For example, {100,64,200} plus {1,0,-2} gives
     * (101,64,198). The result is null if `getBlockEntity` cannot be called.
     */
    private static Object blockEntityAt(Object level, int[] plotMin, int[] relative) throws Exception {
        Class<?> blockPosCls = Class.forName("net.minecraft.core.BlockPos", false, DyeableRopeColorBridge.class.getClassLoader());
        Constructor<?> ctor = blockPosCls.getDeclaredConstructor(int.class, int.class, int.class);
        ctor.setAccessible(true);
        Object blockPos = ctor.newInstance(plotMin[0] + relative[0], plotMin[1] + relative[1], plotMin[2] + relative[2]);
        return tryInvoke(level, "getBlockEntity", blockPos);
    }

    /**
     * Gets the saved-data instance for the level and returns the value of its first non-static
     * `Map` field that holds a map, searching the class and then its superclasses. The map is
     * returned as is, so the puts in `restoreActive` write into it directly.
     */
    private static Map<Object, Object> colorMap(Object level) throws Exception {
        Class<?> cls = findDataClass();
        if (cls == null) return null;
        Object data = dataInstance(cls, level);
        if (data == null) return null;
        Class<?> current = cls;
        while (current != null) {
            for (Field f : current.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (Map.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object value = f.get(data);
                    if (value instanceof Map<?, ?> m) {
                        @SuppressWarnings("unchecked")
                        Map<Object, Object> out = (Map<Object, Object>) m;
                        return out;
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Errors are swallowed so a failed dirty mark does not change the count `restoreActive`
     * returns.
     */
    private static void markDataDirty(Object level) {
        try {
            Class<?> cls = findDataClass();
            Object data = dataInstance(cls, level);
            if (data != null) tryInvoke(data, "setDirty");
        } catch (Throwable ignored) {
        }
    }

    /**
     * Double-checked lookup: after the first call, every caller gets the cached class, or null,
     * without searching again.
     */
    private static Class<?> findDataClass() {
        if (classLookupDone) return dataClass;
        synchronized (DyeableRopeColorBridge.class) {
            if (classLookupDone) return dataClass;
            for (String name : DATA_CLASSES) {
                try {
                    // The `break` keeps the first name that loads; a name that fails leaves
                    // `dataClass` unchanged and the loop moves on.
                    dataClass = Class.forName(name, false, DyeableRopeColorBridge.class.getClassLoader());
                    break;
                } catch (Throwable ignored) {
                }
            }
            classLookupDone = true;
            return dataClass;
        }
    }

    /**
     * Calls the first static one-argument method on `cls` that returns `cls` or a subtype, whose
     * parameter accepts the level's class, and that gives a non-null result. With a null level,
     * every such method qualifies and is called with null. The order follows `getDeclaredMethods`,
     * which Java does not specify.
     */
    private static Object dataInstance(Class<?> cls, Object level) throws Exception {
        if (cls == null) return null;
        for (Method m : cls.getDeclaredMethods()) {
            if (!Modifier.isStatic(m.getModifiers())) continue;
            if (m.getParameterCount() != 1) continue;
            if (!cls.isAssignableFrom(m.getReturnType())) continue;
            Class<?> paramType = m.getParameterTypes()[0];
            if (level == null || paramType.isAssignableFrom(level.getClass())) {
                m.setAccessible(true);
                Object out = m.invoke(null, level);
                if (out != null) return out;
            }
        }
        return null;
    }

    /**
     * Reads the static `ACTIVE` holder of `DirectSubLevelSpawnBridge` and calls its `get()`,
     * giving the current context or null.
     */
    private static Object activeContext() throws Exception {
        Class<?> activeBridge = Class.forName("dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge",
                false, DyeableRopeColorBridge.class.getClassLoader());
        Field active = activeBridge.getDeclaredField("ACTIVE");
        active.setAccessible(true);
        Object threadLocal = active.get(null);
        return invoke(threadLocal, "get");
    }

    /**
     * Enum constants use `name()`, which matches the `Enum.valueOf` path in `resolveColor`. Other
     * objects use the first non-null result of `getSerializedName`, `getName` or `name`, and
     * otherwise `toString`.
     */
    private static String colorName(Object color) {
        if (color instanceof Enum<?> e) return e.name();
        for (String m : new String[] { "getSerializedName", "getName", "name" }) {
            try {
                Object out = tryInvoke(color, m);
                if (out != null) return String.valueOf(out);
            } catch (Throwable ignored) {
            }
        }
        return String.valueOf(color);
    }

    /**
     * Reads three ints through `getInt(0..2)` on the tag. If that throws and the tag is a Java
     * `List` of at least three elements, its first three elements are converted with `tagInt`. A
     * null tag gives null.
     */
    private static int[] pos3(Object posTag) throws Exception {
        if (posTag == null) return null;
        try {
            return new int[] {
                    number(invoke(posTag, "getInt", 0)),
                    number(invoke(posTag, "getInt", 1)),
                    number(invoke(posTag, "getInt", 2))
            };
        } catch (Throwable ignored) {
        }
        if (posTag instanceof List<?> list && list.size() >= 3) {
            return new int[] { tagInt(list.get(0)), tagInt(list.get(1)), tagInt(list.get(2)) };
        }
        return null;
    }

    /**
     * Accepts plain numbers, or tag objects answering `getAsInt`; anything else reads as 0.
     */
    private static int tagInt(Object tag) {
        if (tag instanceof Number n) return n.intValue();
        Object value = tryInvoke(tag, "getAsInt");
        return value instanceof Number n ? n.intValue() : 0;
    }

    /**
     * Shared key format, so that entries built by `storedRecords` match the lookups in
     * `restoreActive`.
     */
    private static String posKey(int[] pos) {
        return pos[0] + "," + pos[1] + "," + pos[2];
    }

    private static boolean containsCompound(Object tag, String key) throws Exception {
        // Only an answer of exactly `Boolean.TRUE` counts as present.
        return Boolean.TRUE.equals(invoke(tag, "contains", key, TAG_COMPOUND));
    }

    private static boolean containsList(Object tag, String key) throws Exception {
        try {
            // Any failure reads as absent, so `storedRecords` returns an empty map.
            return Boolean.TRUE.equals(invoke(tag, "contains", key, 9));
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void putString(Object tag, String key, String value) throws Exception {
        invoke(tag, "putString", key, value);
    }

    private static void putInt(Object tag, String key, int value) throws Exception {
        invoke(tag, "putInt", key, value);
    }

    private static Object newTag(String className) throws Exception {
        Class<?> cls = Class.forName(className, false, DyeableRopeColorBridge.class.getClassLoader());
        Constructor<?> ctor = cls.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    /**
     * Non-numbers, including null, read as 0, so a missing size gives an empty loop.
     */
    private static int number(Object value) {
        return value instanceof Number n ? n.intValue() : 0;
    }

    /**
     * Walks up the superclasses so inherited fields are found; throws `NoSuchFieldException` if no
     * class declares the name.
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
        throw new NoSuchFieldException(name);
    }

    /**
     * Same as `invoke`, but returns null instead of throwing.
     */
    private static Object tryInvoke(Object target, String name, Object... args) {
        try {
            return invoke(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        Method method = findMethod(target.getClass(), name, args);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Searches the class and then its superclasses for the first declared method with this name
     * and argument count whose parameter types, after boxing, accept each non-null argument. A
     * null argument matches any parameter. Among overloads of the same arity, the first one
     * declared wins.
     */
    private static Method findMethod(Class<?> cls, String name, Object[] args) throws NoSuchMethodException {
        Class<?> current = cls;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name)) continue;
                if (method.getParameterCount() != args.length) continue;
                Class<?>[] types = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < types.length; i++) {
                    if (args[i] == null) continue;
                    Class<?> boxed = wrap(types[i]);
                    if (!boxed.isAssignableFrom(args[i].getClass())) {
                        ok = false;
                        break;
                    }
                }
                if (ok) return method;
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + "/" + args.length);
    }

    /**
     * Boxes primitive parameter types so that, for example, an `Integer` argument matches an `int`
     * parameter.
     */
    private static Class<?> wrap(Class<?> primitive) {
        if (!primitive.isPrimitive()) return primitive;
        if (primitive == int.class) return Integer.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == long.class) return Long.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == short.class) return Short.class;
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
