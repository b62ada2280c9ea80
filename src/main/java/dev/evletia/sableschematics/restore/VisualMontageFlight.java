/*
 * Advances a list of launched items without placing blocks. bindLevel ties the list to a level,
 * and tickWithoutPlacement counts each item's ticksRemaining down. Items that land are removed,
 * and a visual-only item landing in a bound level spawns a block display entity at its target
 * instead. Those displays are kept per level until clearPlaceholders discards them. Every item,
 * level and entity is reached by reflection, so missing members raise IllegalStateException.
 * bindLevel must come before ticking, or landings spawn nothing.
 */
package dev.evletia.sableschematics.restore;

import com.google.common.collect.MapMaker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks the level bound to each flying-blocks list and the block displays spawned per level. Both
 * maps hold weak keys, so an entry goes once its list or level is collected. Lists are told apart by
 * identity, so adding or removing items keeps their level. The bound levels and the displays are
 * held weakly too, as a display refers to its level.
 */
public final class VisualMontageFlight {
    private static final Map<Object, Object> LEVEL_BY_LIST =
            new MapMaker().weakKeys().weakValues().makeMap();
    /**
     * The per-level sets are plain weak sets, so adding to one happens under a lock on this map.
     * Unlike the list map, levels here are matched with equals and hashCode.
     */
    private static final Map<Object, Set<Object>> DISPLAYS_BY_LEVEL =
            Collections.synchronizedMap(new WeakHashMap<>());

    private VisualMontageFlight() {}

    public static void bindLevel(Object flyingBlocks, Object level) {
        // A null list is ignored, so there is nothing to bind and no exception.
        if (flyingBlocks == null) return;
        if (level == null) {
            // The map built by MapMaker holds no null values, so a null level removes the binding
            // rather than storing null.
            LEVEL_BY_LIST.remove(flyingBlocks);
        } else {
            LEVEL_BY_LIST.put(flyingBlocks, level);
        }
    }

    /**
     * Returns how many items are still flying after this tick. The level is read once, so
     * rebinding during the loop has no effect until the next call. A non-List argument throws
     * IllegalArgumentException.
     */
    public static int tickWithoutPlacement(Object flyingBlocks) {
        List<?> items = asList(flyingBlocks);
        Object level = LEVEL_BY_LIST.get(flyingBlocks);
        int flying = 0;
        for (Iterator<?> it = items.iterator(); it.hasNext(); ) {
            Object item = it.next();
            // Trace: 3 becomes 2 and the item stays flying. 2 becomes 1, and the item lands this
            // tick and is removed. An item already at 1 or 0 is not decremented and is removed at
            // once.
            int ticks = getTicks(item);
            if (ticks > 1) {
                setTicks(item, --ticks);
            }
            if (ticks > 1) {
                flying++;
                continue;
            }
            // Only visual-only items with a bound level get a display. Other landed items are
            // simply dropped, because this path never places a block.
            if (level != null
                    && item instanceof VisualOnlyLaunchedItem visual
                    && visual.sableSchematics$isVisualOnly()) {
                placeBlockDisplay(item, level);
            }
            // Removing through the iterator deletes the item during the loop, so the list must
            // support removal.
            it.remove();
        }
        return flying;
    }

    /**
     * Uses the same "more than 1 tick" test as tickWithoutPlacement. An empty list counts as
     * settled.
     */
    public static boolean allSettled(Object flyingBlocks) {
        for (Object item : asList(flyingBlocks)) {
            if (getTicks(item) > 1) return false;
        }
        return true;
    }

    /**
     * Returns the size before clearing. Any level bound to the list stays bound.
     */
    public static int clear(Object flyingBlocks) {
        List<?> items = asList(flyingBlocks);
        int cleared = items.size();
        items.clear();
        return cleared;
    }

    public static int clearPlaceholders(Object level) {
        if (level == null) return 0;
        // The set is taken out of the map before the displays are discarded, so a second call for
        // the same level returns 0. Displays spawned afterwards start a new set.
        Set<Object> displays = DISPLAYS_BY_LEVEL.remove(level);
        if (displays == null || displays.isEmpty()) return 0;

        int cleared = 0;
        try {
            for (Object display : displays) {
                if (display == null) continue;
                Method discard = findCompatibleMethod(display.getClass(), "discard");
                if (discard == null) {
                    throw new NoSuchMethodException(display.getClass().getName() + ".discard()");
                }
                discard.invoke(display);
                cleared++;
            }
            // The total is read after the loop, so it can be larger than cleared when null entries
            // were skipped.
            System.out.println("[Sable Schematics] Cleared montage block displays="
                    + cleared + "/" + displays.size());
            return cleared;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to clear Schematicannon montage Block Displays", e);
        }
    }

    /**
     * Only an item at exactly 1 tick is moved to 0 and reported true. At 3 it returns false and
     * nothing changes. The level is only checked for null.
     */
    public static boolean landClientRoughVisual(Object flyingBlock, Object level) {
        if (flyingBlock == null || level == null) return false;
        if (getTicks(flyingBlock) != 1) return false;
        setTicks(flyingBlock, 0);
        return true;
    }

    /**
     * Returns false for expected skips: missing fields, a null or air state, an occupied target,
     * or a refused add. A missing game method instead throws IllegalStateException.
     */
    private static boolean placeBlockDisplay(Object item, Object level) {
        try {
            Field stateField = findField(item.getClass(), "state");
            Field targetField = findField(item.getClass(), "target");
            if (stateField == null || targetField == null) return false;
            Object state = stateField.get(item);
            Object target = targetField.get(item);
            // An air state would show nothing, so no entity is made for it.
            if (state == null || target == null || isAir(state)) return false;

            Method getBlockState = findCompatibleMethod(level.getClass(), "getBlockState", target);
            if (getBlockState == null) {
                throw new NoSuchMethodException("getBlockState");
            }
            Object existing = getBlockState.invoke(level, target);
            // If the target already holds a non-air block, no display is spawned, so an existing
            // block is never covered.
            if (existing != null && !isAir(existing)) return false;

            Class<?> entityTypeClass = Class.forName("net.minecraft.world.entity.EntityType");
            Object displayType = entityTypeClass.getField("BLOCK_DISPLAY").get(null);
            Class<?> blockDisplayClass = Class.forName("net.minecraft.world.entity.Display$BlockDisplay");
            // Picks a constructor by the runtime types of the BLOCK_DISPLAY value and the level.
            Constructor<?> ctor = findCompatibleConstructor(blockDisplayClass, displayType, level);
            if (ctor == null) {
                throw new NoSuchMethodException(blockDisplayClass.getName() + "(EntityType, Level)");
            }
            Object display = ctor.newInstance(displayType, level);

            Method setBlockState = findCompatibleMethod(blockDisplayClass, "setBlockState", state);
            if (setBlockState == null) {
                throw new NoSuchMethodException(blockDisplayClass.getName() + ".setBlockState(BlockState)");
            }
            setBlockState.invoke(display, state);

            // Each block coordinate is turned into a double. For example, a target at 10, 64, -3
            // gives setPos(10.0, 64.0, -3.0).
            double x = coordinate(target, "getX");
            double y = coordinate(target, "getY");
            double z = coordinate(target, "getZ");
            // The boxed Double arguments match primitive double parameters through compatible.
            Method setPos = findCompatibleMethod(display.getClass(), "setPos", x, y, z);
            if (setPos == null) {
                throw new NoSuchMethodException(display.getClass().getName() + ".setPos(double,double,double)");
            }
            setPos.invoke(display, x, y, z);

            // addFreshEntity is looked up before marking, so a level without it fails before any
            // display is marked.
            Method addFreshEntity = findCompatibleMethod(level.getClass(), "addFreshEntity", display);
            if (addFreshEntity == null) {
                throw new NoSuchMethodException(level.getClass().getName() + ".addFreshEntity(Entity)");
            }

            // The entity is marked before it is added to the level.
            MontageCrashRecovery.mark(display);

            Object added = addFreshEntity.invoke(level, display);
            // Only an explicit Boolean false counts as refused. A null result from a void method
            // counts as accepted, and the display is recorded.
            if (added instanceof Boolean accepted && !accepted) return false;
            // One lock covers both creating the set and adding to it, because the inner weak set
            // is not synchronized.
            synchronized (DISPLAYS_BY_LEVEL) {
                DISPLAYS_BY_LEVEL.computeIfAbsent(level, __ -> Collections.newSetFromMap(new WeakHashMap<>())).add(display);
            }
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to spawn Schematicannon montage Block Display", e);
        }
    }

    private static double coordinate(Object pos, String method) throws ReflectiveOperationException {
        Object value = invokeNoArgs(pos, method);
        // A missing getter returns null here, which fails the Number test and throws.
        if (!(value instanceof Number n)) {
            throw new IllegalStateException("Unable to read BlockPos coordinate via " + method);
        }
        return n.doubleValue();
    }

    private static boolean isAir(Object state) throws ReflectiveOperationException {
        Method isAir = findCompatibleMethod(state.getClass(), "isAir");
        // A state with no isAir method is treated as not air.
        return isAir != null && Boolean.TRUE.equals(isAir.invoke(state));
    }

    /** Invokes a no-arg method found anywhere in the class hierarchy; returns null
     *  when no such method exists. */
    private static Object invokeNoArgs(Object target, String name) throws ReflectiveOperationException {
        Method m = findCompatibleMethod(target.getClass(), name);
        return m == null ? null : m.invoke(target);
    }

    /**
     * Returns the first constructor whose parameter count and types all fit the arguments. The
     * order follows getDeclaredConstructors, not closeness of fit.
     */
    private static Constructor<?> findCompatibleConstructor(Class<?> type, Object... args) {
        // Only the class's own constructors are searched, non-public ones included.
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            if (params.length != args.length) continue;
            boolean compatible = true;
            for (int i = 0; i < params.length; i++) {
                if (compatible(params[i], args[i])) continue;
                compatible = false;
                break;
            }
            if (compatible) {
                constructor.setAccessible(true);
                return constructor;
            }
        }
        return null;
    }

    /**
     * Searches the class and then each superclass in turn, so a subclass's method is chosen before
     * an inherited one. Among overloads, the first one that fits wins.
     */
    private static Method findCompatibleMethod(Class<?> type, String name, Object... args) {
        // Declared methods up the superclass chain first, made accessible.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(name)
                        || method.getParameterCount() != args.length) continue;
                Class<?>[] params = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < params.length; i++) {
                    if (compatible(params[i], args[i])) continue;
                    compatible = false;
                    break;
                }
                if (compatible) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        // Fall back to getMethods() for interfaces (default methods live there).
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name)
                    || method.getParameterCount() != args.length) continue;
            Class<?>[] params = method.getParameterTypes();
            boolean compatible = true;
            for (int i = 0; i < params.length; i++) {
                if (compatible(params[i], args[i])) continue;
                compatible = false;
                break;
            }
            if (compatible) return method;
        }
        return null;
    }

    /**
     * A null argument fits any reference parameter. A primitive parameter takes only its own
     * wrapper, so an Integer does not fit a long parameter.
     */
    private static boolean compatible(Class<?> parameter, Object argument) {
        if (argument == null) return !parameter.isPrimitive();
        Class<?> argumentType = argument.getClass();
        if (!parameter.isPrimitive()) return parameter.isAssignableFrom(argumentType);
        return (parameter == int.class && argumentType == Integer.class)
                || (parameter == long.class && argumentType == Long.class)
                || (parameter == float.class && argumentType == Float.class)
                || (parameter == double.class && argumentType == Double.class)
                || (parameter == boolean.class && argumentType == Boolean.class)
                || (parameter == byte.class && argumentType == Byte.class)
                || (parameter == short.class && argumentType == Short.class)
                || (parameter == char.class && argumentType == Character.class);
    }

    /**
     * The nearest class that declares the name wins, so a subclass field hides a superclass field
     * of the same name.
     */
    private static Field findField(Class<?> type, String name) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    private static List<?> asList(Object flyingBlocks) {
        if (flyingBlocks instanceof List<?> list) return list;
        throw new IllegalArgumentException("Expected Schematicannon flyingBlocks List");
    }

    /**
     * The field is looked up again on every call, so items of mixed classes each resolve their own
     * ticksRemaining.
     */
    private static int getTicks(Object item) {
        try {
            Field field = findField(item.getClass(), "ticksRemaining");
            if (field == null) throw new NoSuchFieldException("ticksRemaining");
            return field.getInt(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to read Schematicannon launched-item ticks", e);
        }
    }

    private static void setTicks(Object item, int ticks) {
        try {
            Field field = findField(item.getClass(), "ticksRemaining");
            if (field == null) throw new NoSuchFieldException("ticksRemaining");
            field.setInt(item, ticks);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to update Schematicannon launched-item ticks", e);
        }
    }
}
