/*
 * Walks a template's block list and, for each entry whose compound nbt has an id containing
 * "stabilizer_bearing", removes whichever of five link keys are present. It returns the number of
 * block entries it changed. Any exception ends the pass, logs the deepest cause and returns 0,
 * even if some entries were already changed. Tag methods are resolved at runtime by name and
 * argument types rather than through compiled calls.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Removes the raw link keys (sub-level ID, swivel plate and parent references) from
 * stabilizer bearing block NBT inside a template's block list.
 */
public final class StabilizerBearingNbtSanitizer {

    private static final int TAG_COMPOUND = 10;

    private StabilizerBearingNbtSanitizer() {}

    public static int sanitizeTemplate(Object template) {
        if (template == null) {
            return 0;
        }
        try {
            Object blocksList = invoke(template, "getList", "blocks", TAG_COMPOUND);
            if (blocksList == null) {
                return 0;
            }
            int count = ((Number) invoke(blocksList, "size")).intValue();
            int changed = 0;
            for (int i = 0; i < count; i++) {
                Object blockTag = invoke(blocksList, "getCompound", i);
                // Entries without a compound "nbt" have no block-entity data to clean.
                if (blockTag == null || !containsCompound(blockTag, "nbt")) {
                    continue;
                }
                Object nbt = invoke(blockTag, "getCompound", "nbt");
                // Plate blocks whose id contains "stabilizer_bearing" also pass this test, because
                // unlike the capture step it does not exclude "plate".
                if (nbt == null || !isStabilizerBearingNbt(nbt)) {
                    continue;
                }
                boolean modified = false;
                for (String key : new String[] {
                    "SubLevelID", "SwivelPlate", "ParentPos", "ParentSubLevelId", "parent"
                }) {
                    // Only keys that are present are removed, so a bearing that has none of them
                    // does not count as changed.
                    if (containsAny(nbt, key)) {
                        invoke(nbt, "remove", key);
                        modified = true;
                    }
                }
                if (modified) {
                    changed++;
                }
            }
            return changed;
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Stabilizer bearing raw-link sanitizer skipped: " + root(t));
            return 0;
        }
    }

    /**
     * Case-insensitive substring match, so any namespace prefix and any id variant containing the
     * word are accepted.
     */
    private static boolean isStabilizerBearingNbt(Object nbt) throws Exception {
        String id = String.valueOf(invoke(nbt, "getString", "id")).toLowerCase(Locale.ROOT);
        return id.contains("stabilizer_bearing");
    }

    private static boolean containsCompound(Object blockTag, String key) throws Exception {
        return Boolean.TRUE.equals(invoke(blockTag, "contains", key, TAG_COMPOUND));
    }

    /**
     * Falls back to checking types 1 to 12 only when no one-argument contains method exists.
     */
    private static boolean containsAny(Object nbt, String key) throws Exception {
        try {
            return Boolean.TRUE.equals(invoke(nbt, "contains", key));
        } catch (NoSuchMethodException ignored) {
            for (int type = 1; type <= 12; type++) {
                if (Boolean.TRUE.equals(invoke(nbt, "contains", key, type))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Throws NoSuchMethodException when nothing matches, which is the exception containsAny
        // relies on for its fallback.
        Method method = findMethod(target.getClass(), name, args);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /**
     * Returns the first method with a matching name and argument count whose parameters accept the
     * given arguments, checking the class itself before its superclasses.
     */
    private static Method findMethod(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < params.length; i++) {
                    if (args[i] == null) {
                        if (params[i].isPrimitive()) {
                            ok = false;
                            break;
                        }
                        continue;
                    }
                    // Boxing the parameter type lets an Integer argument match an int parameter,
                    // but not a wider primitive type such as long.
                    if (!wrap(params[i]).isAssignableFrom(args[i].getClass())) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }

    private static String root(Throwable t) {
        Throwable x = t;
        while (x.getCause() != null) x = x.getCause();
        // Uses toString, which gives the exception class name together with its message.
        return x.toString();
    }
}
