/*
 * Bridges to an optional blueprint API by reflection. It sets lifecycle phase enums on a context
 * object by constant name and forwards static mapper calls to a handled class. Two calls are
 * intercepted: save(ctx, tag) receives the context's saveDefaultBlockEntityTag result instead of
 * the given tag, and three-argument afterLoadBlockEntity calls are wrapped in a Runnable and
 * queued on the context's session. Queued tasks run only when runAfterBlockEntityTasks is called
 * with that session. Failures in the mapper paths are rethrown unchecked as their root cause,
 * while failures in phase setting and in running the task queue are only logged.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PhotomancyLifecycleCompat {
    private PhotomancyLifecycleCompat() {}

    public static void setSavePhase(Object ctx, String phase) {
        setPhase(ctx, "dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSavePhase", phase);
    }

    public static void setPlacePhase(Object ctx, String phase) {
        setPhase(ctx, "dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlacePhase", phase);
    }

    /**
     * The phase must exactly match an enum constant name. An unknown name or a missing class is
     * logged, and the context is left unchanged. A null context returns silently.
     */
    private static void setPhase(Object ctx, String className, String phase) {
        if (ctx == null) return;
        try {
            Class<?> raw = Class.forName(className);
            Enum<?> value = Enum.valueOf(raw.asSubclass(Enum.class), phase);
            invoke(ctx, "setPhase", value);
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Photomancy phase " + phase + " failed: " + rootMessage(t));
        }
    }

    /**
     * Any failure, including one thrown by the mapper itself, surfaces as its root cause; see
     * sneaky.
     */
    public static Object callMapperSave(Class<?> handledClass, String methodName, Object[] args) {
        try {
            // For save(ctx, tag), the tag is replaced by the context's default block entity tag.
            if ("save".equals(methodName) && args != null && args.length == 2 && args[0] != null) {
                Object beTag = invoke(args[0], "saveDefaultBlockEntityTag");
                return invokeStatic(handledClass, methodName, new Object[]{args[0], beTag});
            }
            return invokeStatic(handledClass, methodName, args);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    public static Object callStaticMaybeDeferred(Class<?> handledClass, String methodName, Object[] args) {
        try {
            // afterLoadBlockEntity callbacks are queued on the session instead of running immediately.
            if ("afterLoadBlockEntity".equals(methodName) && args != null && args.length == 3 && args[0] != null) {
                Object session = invoke(args[0], "session");
                // The array is cloned so later changes to the caller's array do not alter the
                // deferred call. The argument objects themselves are shared.
                Object[] captured = args.clone();
                // A failure inside the deferred task is logged with its stack trace and does not
                // propagate to whatever runs the queue.
                Runnable task = () -> {
                    try {
                        invokeStatic(handledClass, methodName, captured);
                    } catch (Throwable t) {
                        System.err.println("[Sable Schematics] Deferred Photomancy mapper callback failed: " + rootMessage(t));
                        t.printStackTrace(System.err);
                    }
                };
                invoke(session, "deferAfterBlockEntities", task);
                // The caller gets null at once, because the real call has not happened yet.
                return null;
            }
            return invokeStatic(handledClass, methodName, args);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    public static void runAfterBlockEntityTasks(Object session) {
        if (session == null) return;
        try {
            invoke(session, "runAfterBlockEntityTasks");
        } catch (Throwable t) {
            System.err.println("[Sable Schematics] Photomancy deferred mapper tasks failed: " + rootMessage(t));
            t.printStackTrace(System.err);
        }
    }

    /**
     * A null args array is treated as no arguments. Only public static methods qualify, since the
     * lookup uses getMethods.
     */
    private static Object invokeStatic(Class<?> owner, String methodName, Object[] args) throws Exception {
        Method method = findMethod(owner, methodName, args == null ? new Object[0] : args, true);
        if (method == null) {
            throw new NoSuchMethodException(owner.getName() + "." + methodName);
        }
        method.setAccessible(true);
        return method.invoke(null, args == null ? new Object[0] : args);
    }

    /**
     * Finds public instance or static methods on the owner's runtime class. A null owner throws,
     * and callers catch that throw.
     */
    private static Object invoke(Object owner, String methodName, Object... args) throws Exception {
        Method method = findMethod(owner.getClass(), methodName, args, false);
        if (method == null) {
            throw new NoSuchMethodException(owner.getClass().getName() + "." + methodName);
        }
        method.setAccessible(true);
        return method.invoke(owner, args);
    }

    /**
     * A null argument matches only a non-primitive parameter. Other arguments must be assignable
     * to the boxed parameter type. The first matching method in reflection order is returned, or
     * null if none matches.
     */
    private static Method findMethod(Class<?> owner, String methodName, Object[] args, boolean mustBeStatic) {
        for (Method method : owner.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) continue;
            if (mustBeStatic && !Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean matches = true;
            for (int i = 0; i < parameters.length; i++) {
                if (args[i] == null) {
                    if (parameters[i].isPrimitive()) {
                        matches = false;
                        break;
                    }
                    continue;
                }
                if (!box(parameters[i]).isAssignableFrom(args[i].getClass())) {
                    matches = false;
                    break;
                }
            }
            if (matches) return method;
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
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

    /**
     * Unwraps to the root cause. An InvocationTargetException around an IllegalStateException
     * yields that IllegalStateException itself, while a checked root such as IOException is
     * wrapped in a RuntimeException.
     */
    private static RuntimeException sneaky(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        return (cur instanceof RuntimeException re) ? re : new RuntimeException(cur);
    }

    /**
     * Omits the ": message" part when the message is null, giving for example
     * "NullPointerException".
     */
    private static String rootMessage(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        String message = cur.getMessage();
        return cur.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }
}
