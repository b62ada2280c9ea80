/*
 * Maps a block state between the wing block and the base half-layer block by looking both up in
 * the block registry by id. Every property value is copied onto the target block's default state.
 * normalize turns a wing into the base before a transformation, and restore turns the transformed
 * base back into the wing, so callers use them as a pair. Reflective failures surface as
 * IllegalStateException.
 */
package dev.evletia.sableschematics.compat;

import java.lang.reflect.Method;
import java.util.Map;

/** Swaps Ruthless half-layer wing states to the base copycat half layer and back, carrying over all property values. */
public final class HalfLayerWingCompat {
    private static final String WING = "create_ruthless_industrialism:copycat_half_layer_wing";
    private static final String BASE = "copycats:copycat_half_layer";

    private HalfLayerWingCompat() {
    }

    /**
     * getMethod finds only public methods, including inherited ones, and needs the exact parameter
     * types.
     */
    private static Object call(final Object target, final String name, final Class<?>[] types, final Object... args) throws ReflectiveOperationException {
        return target.getClass().getMethod(name, types).invoke(target, args);
    }

    private static Object registry() throws ReflectiveOperationException {
        return Class.forName("net.minecraft.core.registries.BuiltInRegistries").getField("BLOCK").get(null);
    }

    /**
     * The key's string form is what gets compared with the WING and BASE ids.
     */
    private static String id(final Object state) throws ReflectiveOperationException {
        final Object block = call(state, "getBlock", new Class<?>[0]);
        return String.valueOf(call(registry(), "getKey", new Class<?>[]{Object.class}, block));
    }

    /**
     * setValue returns a new state, so each result is reassigned. If the target lacks one of the
     * properties, the error arrives wrapped as a reflective exception.
     */
    private static Object copy(final Object from, Object to) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        final Map<Object, Object> values = (Map<Object, Object>) call(from, "getValues", new Class<?>[0]);
        Class<?> propertyClass = Class.forName("net.minecraft.world.level.block.state.properties.Property");
        Method set = to.getClass().getMethod("setValue", propertyClass, Comparable.class);
        for (Map.Entry<Object, Object> entry : values.entrySet()) {
            to = set.invoke(to, entry.getKey(), entry.getValue());
        }
        return to;
    }

    /**
     * Any state that is not a wing is returned unchanged.
     */
    public static Object normalize(final Object state) {
        try {
            if (!WING.equals(id(state))) return state;
            Class<?> locationClass = Class.forName("net.minecraft.resources.ResourceLocation");
            Object location = locationClass.getMethod("parse", String.class).invoke(null, BASE);
            Object base = call(call(registry(), "get", new Class<?>[]{locationClass}, location), "defaultBlockState", new Class<?>[0]);
            return copy(state, base);
        } catch (final ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot normalize Ruthless half-layer wing", error);
        }
    }

    /**
     * The IllegalArgumentException is not reflective, so it escapes unwrapped when the
     * transformation turned the base into some other block.
     */
    public static Object restore(final Object originalWing, final Object transformedBase) {
        try {
            if (!WING.equals(id(originalWing))) return transformedBase;
            if (!BASE.equals(id(transformedBase))) {
                throw new IllegalArgumentException("Half-layer wing cannot represent this vertical transformation");
            }
            Object wing = call(originalWing, "getBlock", new Class<?>[0]);
            return copy(transformedBase, call(wing, "defaultBlockState", new Class<?>[0]));
        } catch (final ReflectiveOperationException error) {
            throw new IllegalStateException("Cannot restore Ruthless half-layer wing identity", error);
        }
    }
}
