/*
 * Walks a template's "blocks" compound list. For each entry whose block entity id is a hinge or a
 * hinge leaf, it deletes whichever of five link keys are present and counts the entries that lost
 * at least one. All NBT access goes through reflection: findMethod picks the first declared method
 * whose name and argument types fit, so the template and tags need no compile-time types. Any
 * failure logs the root cause and returns 0, even if some entries were already edited.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Removes source-world link data (sub-level id, joint plate, parent references) from
 * Absolute Kinematics hinge block entities stored in a structure template.
 */
public final class AbsoluteHingeNbtSanitizer {
    /**
     * Tag type of compounds. It is used both to read the block list and to test for an "nbt"
     * compound.
     */
    private static final int TAG_COMPOUND = 10;

    private AbsoluteHingeNbtSanitizer() {
    }

    /**
     * Returns the number of hinge entries changed, or 0 for a null template. The template is
     * edited in place.
     */
    public static int sanitizeTemplate(Object template) {
        if (template == null) {
            return 0;
        }
        try {
            Object blocks = invoke(template, "getList", "blocks", TAG_COMPOUND);
            if (blocks == null) {
                return 0;
            }
            int changed = 0;
            int size = ((Number) invoke(blocks, "size")).intValue();
            for (int i = 0; i < size; i++) {
                Object block = invoke(blocks, "getCompound", i);
                if (block == null || !containsCompound(block, "nbt")) {
                    continue;
                }
                Object nbt = invoke(block, "getCompound", "nbt");
                if (nbt == null || !isHingeNbt(nbt)) {
                    continue;
                }
                // Keep the block itself, but remove its references to the source world.
                boolean removed = false;
                // Each key is checked separately, so a hinge carrying only some of these keys is
                // still counted, and counted once.
                for (String key : new String[]{"SubLevelID", "JointPlate", "ParentPos", "ParentSubLevelId", "parent"}) {
                    if (containsAny(nbt, key)) {
                        invoke(nbt, "remove", key);
                        removed = true;
                    }
                }
                if (removed) {
                    changed++;
                }
            }
            return changed;
        } catch (Throwable throwable) {
            System.err.println("[Sable Schematics] Stabilizer bearing raw-link sanitizer skipped: " + root(throwable));
            return 0;
        }
    }

    private static boolean isHingeNbt(Object nbt) throws Exception {
        // Lower-cased with Locale.ROOT, so the match ignores case whatever the default locale is.
        String id = String.valueOf(invoke(nbt, "getString", "id")).toLowerCase(Locale.ROOT);
        if (id.equals("absolute_kinematics:hinge") || id.equals("absolute_kinematics:hinge_leaf")) {
            return true;
        }
        return false;
    }

    private static boolean containsCompound(Object tag, String key) throws Exception {
        return Boolean.TRUE.equals(invoke(tag, "contains", key, TAG_COMPOUND));
    }

    private static boolean containsAny(Object tag, String key) throws Exception {
        try {
            return Boolean.TRUE.equals(invoke(tag, "contains", key));
        } catch (NoSuchMethodException ignored) {
        }
        // Reached only when no one-argument contains fits. A NoSuchMethodException from the typed
        // probe propagates to sanitizeTemplate's catch.
        for (int type = 1; type <= 12; type++) {
            if (Boolean.TRUE.equals(invoke(tag, "contains", key, type))) {
                return true;
            }
        }
        return false;
    }

    private static Object invoke(Object target, String method, Object... args) throws Exception {
        // findMethod throws instead of returning null, so a missing method surfaces as
        // NoSuchMethodException.
        Method found = findMethod(target.getClass(), method, args);
        found.setAccessible(true);
        return found.invoke(target, args);
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name) || method.getParameterCount() != args.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean ok = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (args[i] == null) {
                        if (parameters[i].isPrimitive()) {
                            ok = false;
                            break;
                        }
                    } else if (!wrap(parameters[i]).isAssignableFrom(args[i].getClass())) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    /**
     * Maps each primitive to its wrapper, and reference types pass through unchanged.
     */
    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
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
        Throwable c = t;
        while (c.getCause() != null) c = c.getCause();
        // Reports the deepest cause through its toString, which gives the class name and the
        // message.
        return c.toString();
    }
}
