/*
 * Prepares a schematic for printing by rewriting the block entity data of linked blocks in its
 * "blocks" list, so that nothing in the print keeps pointing at another block or ship. Springs get
 * their goal set to their own position; pneumatic bases are marked unassembled, with their head
 * references dropped and a redstone reset required; heads and rod segments are marked as
 * assembling, with their parent or head pointers removed; hydraulic connection heads are stripped
 * down to id and coordinates. A count for each kind is logged, and any exception stops the scan
 * and is only logged.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

public final class PrintLinkSafetyBridge {

    private static final String SPRING = "simulated:spring";
    private static final String PNEUMATIC_BASE = "create_ruthless_industrialism:pneumatic_cylinder";
    private static final String PNEUMATIC_HEAD = "create_ruthless_industrialism:pneumatic_cylinder_piston_head";
    private static final String PNEUMATIC_ROD = "create_ruthless_industrialism:pneumatic_cylinder_rod_segment";
    private static final String LEGACY_BASE = "create_linear_motion_simulated:pneumatic_cylinder";
    private static final String LEGACY_HEAD = "create_linear_motion_simulated:pneumatic_cylinder_piston_head";
    private static final String LEGACY_ROD = "create_linear_motion_simulated:pneumatic_cylinder_rod_segment";
    private static final String TL_HYDRAULIC_HEAD = "aeronautics_utility_objects:hydraulic_connection_head";

    private PrintLinkSafetyBridge() {}

    /**
     * Each block id matches at most one branch; ids not listed are left untouched. Both the
     * current and the legacy cylinder namespaces are handled the same way.
     */
    public static void stabilize(final Object schematic) {
        if (schematic == null) return;
        int springs = 0;
        int pneumatics = 0;
        int pneumaticHeads = 0;
        int pneumaticRods = 0;
        int tlHydraulicHeads = 0;
        try {
            // Type 10 is the NBT compound tag id, so the block entries are read as compounds.
            final Object list = call(schematic, "getList", "blocks", 10);
            final int size = intCall(list, "size");
            for (int i = 0; i < size; i++) {
                final Object block = call(list, "getCompound", i);
                if (!boolCall(block, "contains", "nbt", 10)) continue;
                final Object nbt = call(block, "getCompound", "nbt");
                final String id = String.valueOf(call(nbt, "getString", "id"));
                if (SPRING.equals(id)) {
                    // Type 3 is the NBT int tag id; a "pos" list with fewer than three ints leaves
                    // the spring unchanged and uncounted.
                    final int[] pos = intList(call(block, "getList", "pos", 3));
                    if (pos.length < 3) continue;
                    // Points the spring's goal at its own schematic position and removes the
                    // goal's sub-level, so the goal no longer refers to another ship.
                    call(nbt, "putLong", "Goal", blockPosAsLong(pos[0], pos[1], pos[2]));
                    call(nbt, "remove", "GoalSubLevel");
                    springs++;
                } else if (PNEUMATIC_BASE.equals(id) || LEGACY_BASE.equals(id)) {
                    call(nbt, "putBoolean", "Assembled", false);
                    call(nbt, "remove", "PistonHeadPos");
                    call(nbt, "remove", "PistonHeadSubLevelId");
                    call(nbt, "putBoolean", "AssembleRequested", false);
                    call(nbt, "putBoolean", "DisassembleRequested", false);
                    // Bases are left unassembled with no assemble or disassemble request pending,
                    // and RedstoneResetRequired is set to true.
                    call(nbt, "putBoolean", "RedstoneResetRequired", true);
                    pneumatics++;
                } else if (PNEUMATIC_HEAD.equals(id) || LEGACY_HEAD.equals(id)) {
                    call(nbt, "putBoolean", "Assembling", true);
                    call(nbt, "remove", "Parent");
                    call(nbt, "remove", "ParentPos");
                    call(nbt, "remove", "ParentSubLevelId");
                    pneumaticHeads++;
                } else if (PNEUMATIC_ROD.equals(id) || LEGACY_ROD.equals(id)) {
                    call(nbt, "putBoolean", "Assembling", true);
                    call(nbt, "remove", "HeadPos");
                    pneumaticRods++;
                } else if (TL_HYDRAULIC_HEAD.equals(id)) {
                    neutralizeForPlacement(nbt);
                    tlHydraulicHeads++;
                }
            }
            System.out.println("[Sable Schematics] Print link safety springs=" + springs
                    + " pneumaticBases=" + pneumatics + " heads=" + pneumaticHeads
                    + " rods=" + pneumaticRods + " hydraulicHeads=" + tlHydraulicHeads);
        } catch (final Throwable t) {
            System.err.println("[Sable Schematics] Print link safety failed: " + root(t));
        }
    }

    /**
     * Removes every key except id, x, y and z. The keys are copied into a new list first, so the
     * removals do not change the collection being iterated. If getAllKeys returns something other
     * than a Collection, nothing is removed.
     */
    private static void neutralizeForPlacement(final Object nbt) throws Exception {
        final Object keys = call(nbt, "getAllKeys");
        if (!(keys instanceof Collection<?> collection)) return;
        for (final Object rawKey : new ArrayList<>(collection)) {
            final String key = String.valueOf(rawKey);
            if ("id".equals(key) || "x".equals(key) || "y".equals(key) || "z".equals(key)) continue;
            call(nbt, "remove", key);
        }
    }

    /**
     * Packs x into 26 bits at bit 38, z into 26 bits at bit 12 and y into the low 12 bits; masking
     * keeps negative values in their own field. For example, (1, 2, 3) gives 274877906944 + 12288
     * + 2 = 274877919234.
     */
    private static long blockPosAsLong(final int x, final int y, final int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12
                | ((long) y & 0xFFFL);
    }

    /**
     * Reads each NBT list element as an int, so the array has the same length as the list.
     */
    private static int[] intList(final Object list) throws Exception {
        final int size = intCall(list, "size");
        final int[] out = new int[size];
        for (int i = 0; i < size; i++) out[i] = intCall(list, "getInt", i);
        return out;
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
     * Throws on a null target or when no method matches; setAccessible lets it reach non-public
     * methods.
     */
    private static Object call(final Object target, final String name,
                                final Object... args) throws Exception {
        if (target == null) throw new NullPointerException(name + " target");
        final Method method = findMethod(target.getClass(), name, args);
        if (method == null)
            throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Searches declared methods up the superclass chain, then public methods including interface
     * defaults; the first method with the right name, arity and compatible arguments is used.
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
     * A null argument matches any parameter; primitive parameters are compared through their
     * wrapper classes.
     */
    private static boolean compatible(final Class<?>[] types, final Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) continue;
            if (!wrap(types[i]).isAssignableFrom(args[i].getClass())) return false;
        }
        return true;
    }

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
     * Walks to the innermost cause, stopping if an exception names itself as its cause, so the log
     * shows the underlying error rather than a reflection wrapper.
     */
    private static String root(final Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current)
            current = current.getCause();
        return current.toString();
    }
}
