/*
 * Calls methods reflectively, with special routing when the target is a ServerSubLevel or a
 * subclass of it. There, single-argument getBlockState and getBlockEntity go to the plot's
 * embedded level accessor. The position is shifted relative to the plot's center block when it is
 * within a million blocks on every axis. Any failure, or a null block entity, sends the call to
 * the sublevel's getLevel result with the original arguments. registryAccess goes straight to that
 * level; all other calls run on the target itself.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Reflective method calls. Block lookups and registry access on a Sable
 * ServerSubLevel are routed through its plot's embedded level or its parent level.
 */
public final class PhotomancyReflectionCompat {
    private static final String SERVER_SUB_LEVEL = "dev.ryanhcode.sable.sublevel.ServerSubLevel";

    private PhotomancyReflectionCompat() {}

    /**
     * A null target throws at once, before any routing.
     */
    public static Object call(Object target, String methodName, Object... args) throws Exception {
        if (target == null) {
            throw new NullPointerException("Cannot call " + methodName + " on null");
        }

        // Matched by class name along the superclass chain, so the check needs no class loading.
        if (isServerSubLevel(target)) {
            if (("getBlockState".equals(methodName) || "getBlockEntity".equals(methodName)) && args.length == 1) {
                try {
                    Object plot = invoke(target, "getPlot", new Object[0]);
                    Object center = invoke(plot, "getCenterBlock", new Object[0]);
                    Object accessor = invoke(plot, "getEmbeddedLevelAccessor", new Object[0]);
                    // A null from readXyz on either position leaves the query unshifted.
                    int[] pos = readXyz(args[0]);
                    int[] cent = readXyz(center);
                    Object query = args[0];
                    if (pos != null && cent != null) {
                        // Differences are taken in long so that extreme int coordinates cannot
                        // overflow.
                        long dx = (long) pos[0] - cent[0], dy = (long) pos[1] - cent[1], dz = (long) pos[2] - cent[2];
                        // Example: position (1000, 64, -20) with center (1024, 64, 0) is within
                        // range and is queried as the position offset by (-1024, -64, 0). Beyond a
                        // million on any axis, the position is passed as given.
                        if (Math.abs(dx) < 1_000_000 && Math.abs(dy) < 1_000_000 && Math.abs(dz) < 1_000_000) {
                            // The boxed Integer arguments match an offset method with int
                            // parameters through wrap.
                            query = invoke(args[0], "offset", new Object[]{ -cent[0], -cent[1], -cent[2] });
                        }
                    }
                    Object result = invoke(accessor, methodName, new Object[]{ query });
                    if (!"getBlockState".equals(methodName) && result == null) {
                        // No block entity in the embedded level; query the parent level instead.
                        throw new RuntimeException("fallthrough");
                    }
                    return result;
                } catch (Throwable fallthrough) {
                    // Plot/embedded path failed — fall back to the ServerLevel itself
                    Object level = invoke(target, "getLevel", new Object[0]);
                    // The fallback uses the caller's original arguments, not the shifted query,
                    // and anything it throws propagates.
                    return invoke(level, methodName, args);
                }
            }
            if ("registryAccess".equals(methodName) && args.length == 0) {
                return invoke(invoke(target, "getLevel", new Object[0]), methodName, args);
            }
        }

        return invoke(target, methodName, args);
    }

    /**
     * Returns null when any coordinate getter is missing or fails.
     */
    private static int[] readXyz(Object target) {
        try {
            return new int[]{
                ((Number) invoke(target, "getX", new Object[0])).intValue(),
                ((Number) invoke(target, "getY", new Object[0])).intValue(),
                ((Number) invoke(target, "getZ", new Object[0])).intValue(),
            };
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean isServerSubLevel(Object target) {
        Class<?> current = target.getClass();
        while (current != null) {
            if (SERVER_SUB_LEVEL.equals(current.getName())) return true;
            current = current.getSuperclass();
        }
        return false;
    }

    /**
     * Exceptions raised inside the target method are rethrown unwrapped; Errors pass through, and
     * other Throwables are wrapped.
     */
    private static Object invoke(Object target, String methodName, Object[] args) throws Exception {
        Method method = findMethod(target.getClass(), methodName, args, false);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception exception) throw exception;
            if (cause instanceof Error error) throw error;
            throw new RuntimeException(cause);
        }
    }

    /**
     * Public methods are searched first, then declared methods up the superclass chain; only
     * methods found on the declared path are made accessible. The first match wins, so same-arity
     * overloads depend on reflection order.
     */
    private static Method findMethod(Class<?> type, String methodName, Object[] args, boolean staticOnly) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(methodName)
                && (!staticOnly || Modifier.isStatic(method.getModifiers()))
                && matches(method.getParameterTypes(), args)) {
                return method;
            }
        }
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getName().equals(methodName)
                    && (!staticOnly || Modifier.isStatic(method.getModifiers()))
                    && matches(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    return method;
                }
            }
            current = current.getSuperclass();
        }
        throw new NoSuchMethodException(type.getName() + "." + methodName + " args=" + Arrays.toString(args));
    }

    /**
     * Matching follows the same rules as in the other compat class: a null fits only reference
     * parameters, and there is no primitive widening.
     */
    private static boolean matches(Class<?>[] params, Object[] args) {
        if (params.length != args.length) return false;
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) {
                if (params[i].isPrimitive()) return false;
                continue;
            }
            Class<?> wrapped = wrap(params[i]);
            if (!wrapped.isAssignableFrom(args[i].getClass())) return false;
        }
        return true;
    }

    private static Class<?> wrap(Class<?> type) {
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
}
