/*
 * Carries Absolute Kinematics hinge links across a capture-and-spawn round trip, using reflection
 * for every access. captureAndSanitize scans a structure template's block list for hinge block
 * entities. For each one it records the hinge's template-local position, the plot minimum of the
 * hinge's own ship, the UUID of the ship that holds its plate, and the plate's old position, then
 * strips the links through AbsoluteHingeNbtSanitizer. Records live in a per-thread State that
 * begin resets. restore matches them against the spawn state's frames and bySource map and rewires
 * each hinge to the fresh ship and the new plate position. restoreFromActive fetches the spawn
 * state from the spawn bridge's ACTIVE field and always clears this thread's records afterwards.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AbsoluteHingeDirectBridge {
    /**
     * Each thread keeps its own record list. begin replaces it and restoreFromActive removes it.
     */
    private static final ThreadLocal<State> STATE = new ThreadLocal<>();

    private AbsoluteHingeDirectBridge() {
    }

    /**
     * Starts an empty record list for this thread and discards any records left from an earlier
     * capture.
     */
    public static void begin() {
        STATE.set(new State());
    }

    public static int captureAndSanitize(Object template, int[] sourceNewPlotMin) {
        if (template == null) return 0;
        State state = STATE.get();
        // Without a prior begin, a State is created here. Records from repeated calls then pile up
        // until begin or restoreFromActive runs.
        if (state == null) {
            state = new State();
            STATE.set(state);
        }
        // The result counts only the records this call adds: the size afterwards minus the size
        // before.
        int before = state.records.size();
        try {
            // 10 is the compound tag type, so only compound entries of "blocks" are read.
            Object blocks = invoke(template, "getList", "blocks", 10);
            int size = ((Number) invoke(blocks, "size")).intValue();
            for (int i = 0; i < size; i++) {
                Object block = invoke(blocks, "getCompound", i);
                if (!containsCompound(block, "nbt")) continue;
                Object nbt = invoke(block, "getCompound", "nbt");
                if (nbt == null) continue;
                String blockId = String.valueOf(invoke(nbt, "getString", "id"));
                if (!"absolute_kinematics:hinge".equals(blockId)) continue;
                // Only hinges with both a sub-level UUID and a joint plate are recorded.
                // hinge_leaf ids are not recorded here, although the sanitizer still strips them.
                if (!hasUuid(nbt, "SubLevelID") || !containsAny(nbt, "JointPlate")) continue;
                UUID sourceUuid = (UUID) invoke(nbt, "getUUID", "SubLevelID");
                int[] plateOldPos = blockPos(nbt, "JointPlate");
                int[] localPos = localPos(block);
                if (sourceUuid != null && plateOldPos != null && localPos != null) {
                    // The plot minimum is copied into each record, so later changes to the
                    // caller's array do not reach it. copy3 yields null for an array shorter than
                    // three.
                    state.records.add(new LinkRecord(copy3(sourceNewPlotMin), localPos, sourceUuid, plateOldPos));
                }
            }
        } catch (Throwable throwable) {
            // If the scan fails partway, records already added are kept and the template is still
            // sanitized below.
            System.err.println("[Sable Schematics] Absolute Kinematics link capture failed: " + root(throwable));
        }
        // Runs whether or not the scan succeeded. Because it edits the template in place, the
        // links must be read above before this removes them.
        AbsoluteHingeNbtSanitizer.sanitizeTemplate(template);
        return state.records.size() - before;
    }

    public static int restoreFromActive(Object level) {
        try {
            // The spawn bridge is found by name. Its static ACTIVE field is read, and get() is
            // invoked on the value to obtain the current spawn state.
            Class<?> spawnClass = Class.forName("dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge");
            Field active = spawnClass.getDeclaredField("ACTIVE");
            active.setAccessible(true);
            Object activeState = active.get(null);
            Object spawnState = invoke(activeState, "get");
            return restore(level, spawnState);
        } catch (Throwable throwable) {
            System.err.println("[Sable Schematics] Absolute Kinematics direct restore failed: " + root(throwable));
            return 0;
        } finally {
            STATE.remove();
        }
    }

    public static int restore(Object level, Object spawnState) {
        State state = STATE.get();
        if (state == null || state.records.isEmpty() || level == null || spawnState == null) return 0;
        int restored = 0;
        try {
            // frames are searched by newPlotMin. bySource is keyed by source ship UUID, and its
            // slots supply oldPlotMin, newPlotMin, freshUuid and subLevel.
            List<Object> frames = (List<Object>) readField(spawnState, "frames");
            Map<UUID, Object> bySource = (Map<UUID, Object>) readField(spawnState, "bySource");
            if (frames == null || bySource == null) return 0;
            for (LinkRecord record : state.records) {
                // The hinge's own ship is the frame whose newPlotMin equals the plot minimum
                // recorded at capture.
                Object destinationFrame = findFrameByNewPlotMin(frames, record.sourceNewPlotMin);
                Object targetSlot = bySource.get(record.targetSourceUuid);
                if (destinationFrame == null || targetSlot == null) {
                    System.err.println("[Sable Schematics] Absolute Kinematics link skipped: source or target ship missing from this restore");
                    continue;
                }
                int[] destinationNewPlotMin = int3(readField(destinationFrame, "newPlotMin"));
                int[] targetOldPlotMin = int3(readField(targetSlot, "oldPlotMin"));
                int[] targetNewPlotMin = int3(readField(targetSlot, "newPlotMin"));
                UUID targetFreshUuid = (UUID) readField(targetSlot, "freshUuid");
                Object targetSubLevel = readField(targetSlot, "subLevel");
                if (destinationNewPlotMin == null || targetOldPlotMin == null || targetNewPlotMin == null || targetFreshUuid == null || targetSubLevel == null) continue;

                // The hinge keeps its template-local offset from the destination plot minimum.
                int[] bearingWorldPos = add(destinationNewPlotMin, record.bearingLocalPos);
                int[] plateOldPos = record.oldPlatePos;
                // The plate's offset from the target's old plot minimum is reapplied at its new
                // one. For example, plate (105,64,203) with old minimum (100,60,200) and new
                // minimum (500,60,800) gives (505,64,803).
                int[] plateWorldPos = add(targetNewPlotMin, sub(plateOldPos, targetOldPlotMin));
                Object bearingPos = blockPos(bearingWorldPos);
                Object platePos = blockPos(plateWorldPos);
                // Both block entities must already exist in the level. If either is null, the link
                // is skipped and not counted.
                Object bearingBe = invokeGet(level, bearingPos);
                Object plateBe = invokeGet(level, platePos);
                if (bearingBe == null || plateBe == null) {
                    System.err.println("[Sable Schematics] Absolute Kinematics link skipped: missing bearing/plate at " + Arrays.toString(bearingWorldPos) + " / " + Arrays.toString(plateWorldPos));
                    continue;
                }

                // Order of steps: point the hinge at the fresh ship UUID and the new plate
                // position, parent the plate to the hinge, then reattach the constraint to the
                // spawned sub-level with the flag true.
                invoke(bearingBe, "setSubLevelID", targetFreshUuid);
                invoke(bearingBe, "setPlatePos", platePos);
                invoke(plateBe, "setParent", bearingBe);
                invoke(bearingBe, "reattachConstraint", targetSubLevel, Boolean.TRUE);
                // Failures of setChanged and sendData are ignored, so a missing method there does
                // not stop the remaining links.
                try { invoke(plateBe, "setChanged"); } catch (Throwable ignored) {}
                try { invoke(plateBe, "sendData"); } catch (Throwable ignored) {}
                // getField finds only public fields. If the field is absent, the outer catch ends
                // the loop and the count so far is returned.
                Field assemble = bearingBe.getClass().getField("assembleNextTick");
                assemble.setBoolean(bearingBe, false);
                try { invoke(bearingBe, "setChanged"); } catch (Throwable ignored) {}
                try { invoke(bearingBe, "sendData"); } catch (Throwable ignored) {}
                restored++;
            }
        } catch (Throwable throwable) {
            // Any other failure ends the loop, and links restored before it still count.
            System.err.println("[Sable Schematics] Absolute Kinematics direct restore failed: " + root(throwable));
        }
        return restored;
    }

    /**
     * Returns the first frame whose newPlotMin matches element by element, or null if none does.
     */
    private static Object findFrameByNewPlotMin(List<Object> frames, int[] newPlotMin) throws Exception {
        for (Object frame : frames) {
            if (Arrays.equals(int3(readField(frame, "newPlotMin")), newPlotMin)) return frame;
        }
        return null;
    }

    private static final class State { final List<LinkRecord> records = new ArrayList<>(); }
    /**
     * sourceNewPlotMin locates the hinge's own ship, bearingLocalPos is the hinge's position in
     * the template, and targetSourceUuid with oldPlatePos identify the plate's ship and its
     * position before capture.
     */
    private record LinkRecord(int[] sourceNewPlotMin, int[] bearingLocalPos, UUID targetSourceUuid, int[] oldPlatePos) {}

    private static Object invokeGet(Object object, Object pos) throws Exception { return invokeCompatible(object, "getBlockEntity", pos); }
    /**
     * Builds a BlockPos through its (int, int, int) constructor. p must have at least three
     * elements.
     */
    private static Object blockPos(int[] p) throws Exception {
        Class<?> bp = Class.forName("net.minecraft.core.BlockPos");
        return bp.getConstructor(int.class, int.class, int.class).newInstance(p[0], p[1], p[2]);
    }
    // Reads the template block's local position, as an int list or an int array.
    private static int[] localPos(Object block) throws Exception {
        try {
            Object pos = invoke(block, "getList", "pos", 3);
            // A list with fewer than three ints, or any failure here, falls through to the
            // int-array form.
            if (((Number) invoke(pos, "size")).intValue() >= 3) {
                return new int[]{((Number) invoke(pos, "getInt", 0)).intValue(),
                    ((Number) invoke(pos, "getInt", 1)).intValue(), ((Number) invoke(pos, "getInt", 2)).intValue()};
            }
        } catch (Throwable ignored) {}
        try {
            return int3(invoke(block, "getIntArray", "pos"));
        } catch (Throwable ignored) {
            return null;
        }
    }
    // Reads a block position stored either as an int array or as an X/Y/Z compound.
    private static int[] blockPos(Object nbt, String key) throws Exception {
        // 11 is the int-array tag type. An array of any length other than three yields null, and
        // the result is cloned so it does not share the returned array.
        if (Boolean.TRUE.equals(invoke(nbt, "contains", key, 11))) {
            int[] p = (int[]) invoke(nbt, "getIntArray", key);
            return p.length == 3 ? p.clone() : null;
        }
        if (!containsCompound(nbt, key)) return null;
        Object pos = invoke(nbt, "getCompound", key);
        for (String axis : new String[]{"X", "Y", "Z"}) {
            // Each of X, Y and Z must be an int tag (type 3), and a missing axis yields null.
            if (!Boolean.TRUE.equals(invoke(pos, "contains", axis, 3))) return null;
        }
        return new int[]{((Number) invoke(pos, "getInt", "X")).intValue(),
            ((Number) invoke(pos, "getInt", "Y")).intValue(), ((Number) invoke(pos, "getInt", "Z")).intValue()};
    }
    private static boolean hasUuid(Object nbt, String key) throws Exception {
        // Falls back to a plain key check when no hasUUID method fits.
        try { return Boolean.TRUE.equals(invoke(nbt, "hasUUID", key)); }
        catch (NoSuchMethodException ignored) { return containsAny(nbt, key); }
    }
    private static boolean containsCompound(Object nbt, String key) throws Exception {
        try { return Boolean.TRUE.equals(invoke(nbt, "contains", key, 10)); }
        catch (NoSuchMethodException ignored) { return containsAny(nbt, key); }
    }
    /**
     * Tries the one-argument contains first. Without it, probes tag types 1 through 12 and returns
     * true on the first match.
     */
    private static boolean containsAny(Object nbt, String key) throws Exception {
        try {
            return Boolean.TRUE.equals(invoke(nbt, "contains", key));
        } catch (NoSuchMethodException ignored) {
            for (int type = 1; type <= 12; type++) {
                if (Boolean.TRUE.equals(invoke(nbt, "contains", key, type))) return true;
            }
            return false;
        }
    }
    /**
     * Searches declared fields from the object's class up through its superclasses, so private
     * fields of parents are found. Throws if no class has the field.
     */
    private static Object readField(Object object, String name) throws Exception {
        Class<?> c = object.getClass();
        while (c != null) {
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(object); }
            catch (NoSuchFieldException ignored) { c = c.getSuperclass(); }
        }
        throw new NoSuchFieldException(name);
    }
    private static int[] int3(Object value) {
        if (value instanceof int[] p && p.length >= 3) return new int[]{p[0], p[1], p[2]};
        return null;
    }
    private static int[] copy3(int[] p) { return p == null || p.length < 3 ? null : new int[]{p[0], p[1], p[2]}; }
    private static int[] add(int[] a, int[] b) { return new int[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
    private static int[] sub(int[] a, int[] b) { return new int[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }

    /**
     * Calls the first declared method, searching from the subclass upward, whose name, arity and
     * argument types fit. Declaration order within a class decides between overloads.
     */
    private static Object invoke(Object object, String name, Object... args) throws Exception {
        Method m = findCompatible(object.getClass(), name, args);
        if (m == null) throw new NoSuchMethodException(object.getClass().getName() + "." + name);
        m.setAccessible(true);
        return m.invoke(object, args);
    }
    private static Object invokeCompatible(Object object, String name, Object... args) throws Exception { return invoke(object, name, args); }
    private static Method findCompatible(Class<?> c, String name, Object[] args) {
        for (Class<?> cur = c; cur != null; cur = cur.getSuperclass()) {
            for (Method m : cur.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                Class<?>[] p = m.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < p.length; i++) if (!compatible(p[i], args[i])) { ok = false; break; }
                if (ok) return m;
            }
        }
        return null;
    }
    private static boolean compatible(Class<?> type, Object value) {
        // null fits any reference type. A primitive parameter accepts only its exact wrapper, so
        // an Integer does not match a long parameter.
        if (value == null) return !type.isPrimitive();
        if (type.isPrimitive()) {
            if (type == boolean.class) return value instanceof Boolean;
            if (type == int.class) return value instanceof Integer;
            if (type == long.class) return value instanceof Long;
            if (type == double.class) return value instanceof Double;
            if (type == float.class) return value instanceof Float;
            if (type == short.class) return value instanceof Short;
            if (type == byte.class) return value instanceof Byte;
            if (type == char.class) return value instanceof Character;
        }
        return type.isInstance(value);
    }
    /**
     * Follows the cause chain to the deepest throwable and reports its simple class name and
     * message.
     */
    private static String root(Throwable t) { Throwable c = t; while (c.getCause() != null) c = c.getCause(); return c.getClass().getSimpleName() + ": " + c.getMessage(); }
}
