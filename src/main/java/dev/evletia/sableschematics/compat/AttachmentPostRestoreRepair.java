/*
 * Repairs ladder blocks after a restore, working only through reflection on untyped tag and bridge
 * objects. ladderOnlyTemplate copies a template compound and keeps only the block entries whose
 * palette index names a ladder. repairActive reads the context in the bridge's static ACTIVE
 * field, builds such a template for each frame's ship tag, and hands it to the bridge's
 * placeRawShipTemplate at that frame's newPlotMin. The helpers at the bottom resolve fields and
 * methods by name up the class hierarchy. Any failure is logged as its root cause and yields null
 * or 0.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class AttachmentPostRestoreRepair {
    /**
     * Type argument for getList and contains, so that only compound entries are matched.
     */
    private static final int TAG_COMPOUND = 10;

    private AttachmentPostRestoreRepair() {
    }

    /**
     * Returns null if the template is null, either list is absent, the palette holds no ladder, no
     * block is kept, or anything throws. Example: a palette of stone, oak_ladder and
     * minecraft:ladder gives ladder states {1, 2}, and blocks with states 0, 1, 2, 1 keep three
     * entries.
     */
    public static Object ladderOnlyTemplate(final Object template) {
        if (template == null) {
            return null;
        }
        try {
            final Object palette = invoke(template, "getList", "palette", TAG_COMPOUND);
            final Object blocks = invoke(template, "getList", "blocks", TAG_COMPOUND);
            if (palette == null || blocks == null) {
                return null;
            }
            // number turns a non-numeric size into 0, so the loop then runs zero times.
            final int paletteSize = number(invoke(palette, "size"));
            final Set<Integer> ladderStates = new HashSet<>();
            for (int i = 0; i < paletteSize; i++) {
                // String.valueOf turns a null name into the text "null", which isLadderName
                // rejects.
                if (isLadderName(String.valueOf(invoke(invoke(palette, "getCompound", i), "getString", "Name")))) {
                    ladderStates.add(i);
                }
            }
            if (ladderStates.isEmpty()) {
                return null;
            }
            // An empty list of the same runtime class as blocks, so it can be stored back under
            // the same key.
            final Object filtered = blocks.getClass().getDeclaredConstructor().newInstance();
            final int blockCount = number(invoke(blocks, "size"));
            int kept = 0;
            for (int index = 0; index < blockCount; index++) {
                final Object block = invoke(blocks, "getCompound", index);
                // Each block refers to its palette entry through its "state" index.
                if (ladderStates.contains(number(invoke(block, "getInt", "state")))) {
                    invoke(filtered, "add", invoke(block, "copy"));
                    kept++;
                }
            }
            if (kept == 0) {
                return null;
            }
            // put is applied to the copy rather than to template itself.
            final Object result = invoke(template, "copy");
            invoke(result, "put", "blocks", filtered);
            return result;
        } catch (final Throwable t) {
            System.err.println("[Sable Schematics] Ladder template filtering failed: " + root(t));
            return null;
        }
    }

    // Re-places only the ladder blocks of each active frame's ship template into its new plot.
    public static int repairActive(final Object holder) {
        try {
            // Passing false defers static initialization of the bridge class until the ACTIVE
            // field is read.
            final Class<?> bridgeClass = Class.forName(
                    "dev.evletia.sableschematics.compat.DirectSubLevelSpawnBridge",
                    false,
                    AttachmentPostRestoreRepair.class.getClassLoader());
            final Field activeField = bridgeClass.getDeclaredField("ACTIVE");
            activeField.setAccessible(true);
            // A null context means no restore is in progress, so nothing is replayed.
            final Object context = invoke(activeField.get(null), "get");
            if (context == null) {
                return 0;
            }
            final Object frames = field(context, "frames");
            if (!(frames instanceof Iterable<?> iterable)) {
                return 0;
            }
            // placeRawShipTemplate is static, hence the null receiver when it is called below.
            final Method placeMethod = bridgeClass.getDeclaredMethod(
                    "placeRawShipTemplate",
                    Object.class,
                    Object.class,
                    int[].class);
            placeMethod.setAccessible(true);
            int replayed = 0;
            for (final Object frame : iterable) {
                final Object shipTag = field(frame, "shipTag");
                // Frames without a ship tag or without a compound "template" are skipped.
                if (shipTag == null || !containsCompound(shipTag, "template")) {
                    continue;
                }
                final Object template = ladderOnlyTemplate(invoke(shipTag, "getCompound", "template"));
                if (template == null) {
                    continue;
                }
                // The count comes from the filtered list, so the total is the number of ladder
                // entries. Example: frames with 3 and 2 ladders return 5.
                final int listSize = listSize(template, "blocks");
                if (listSize <= 0) {
                    continue;
                }
                final int[] newPlotMin = (int[]) field(frame, "newPlotMin");
                try {
                    placeMethod.invoke(null, holder, template, newPlotMin);
                    replayed += listSize;
                } catch (final InvocationTargetException exception) {
                    final Throwable cause = exception.getCause();
                    throw cause instanceof Exception e ? e : exception;
                }
            }
            if (replayed > 0) {
                System.out.println("[Sable Schematics] Replayed post-restore ladder attachments=" + replayed);
            }
            return replayed;
        } catch (final Throwable t) {
            System.err.println("[Sable Schematics] Post-restore ladder replay failed: " + root(t));
            return 0;
        }
    }

    /**
     * Drops any namespace up to the first colon, so "minecraft:ladder" and "mod:iron_ladder"
     * match, but "ladders" does not.
     */
    private static boolean isLadderName(final String name) {
        if (name == null) {
            return false;
        }
        final int colon = name.indexOf(':');
        final String path = colon >= 0 ? name.substring(colon + 1) : name;
        return path.equals("ladder") || path.endsWith("_ladder");
    }

    /**
     * Returns 0 when the list is absent.
     */
    private static int listSize(final Object holder, final String key) throws Exception {
        final Object list = invoke(holder, "getList", key, TAG_COMPOUND);
        return list == null ? 0 : number(invoke(list, "size"));
    }

    private static boolean containsCompound(final Object holder, final String key) throws Exception {
        // Comparing with Boolean.TRUE makes a null or non-boolean result count as false.
        return Boolean.TRUE.equals(invoke(holder, "contains", key, TAG_COMPOUND));
    }

    private static int number(final Object value) {
        return value instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Walks up through the superclasses, so private fields declared in a parent class are found
     * too.
     */
    private static Object field(final Object target, final String name) throws Exception {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                final Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (final NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Object invoke(final Object target, final String name, final Object... args) throws Exception {
        final Method method = findMethod(target.getClass(), name, args);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Returns the first method, searching from the subclass upward, whose name and arity match and
     * whose parameter types accept each non-null argument's runtime class. A null argument matches
     * any parameter. Within one class, getDeclaredMethods gives no defined order.
     */
    private static Method findMethod(final Class<?> type, final String name, final Object[] args)
            throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            for (final Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                final Class<?>[] parameters = method.getParameterTypes();
                boolean matches = true;
                for (int i = 0; i < parameters.length; i++) {
                    // Example: getList("palette", 10) boxes 10 to Integer, which matches an int
                    // parameter only after wrap.
                    if (args[i] != null && !wrap(parameters[i]).isAssignableFrom(args[i].getClass())) {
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
     * Varargs arguments always arrive boxed, so primitive parameter types are mapped to their
     * wrappers before the isAssignableFrom check.
     */
    private static Class<?> wrap(final Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Integer.TYPE) return Integer.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Character.TYPE) return Character.class;
        return type;
    }

    private static String root(final Throwable throwable) {
        Throwable current = throwable;
        // The self-cause check stops the walk at an exception that names itself as its cause.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current.getClass().getSimpleName() + ": " + current.getMessage();
    }
}
