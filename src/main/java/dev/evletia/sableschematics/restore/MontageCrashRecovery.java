/*
 * Tags montage entities with a fixed string and discards tagged ones when they are loaded back
 * from disk, so displays left behind by an interrupted build do not come back. mark and isMarked
 * work through the entity's tag set, and onEntityJoin runs for each entity joining a level. call
 * is the reflective helper shared with the cleanup command.
 */
package dev.evletia.sableschematics.restore;

import java.lang.reflect.Method;
import java.util.Set;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Removes marked Schematicannon montage entities when they are loaded back from disk. */
@EventBusSubscriber(modid = "sable_schematics")
public final class MontageCrashRecovery {
    public static final String TAG = "sable_schematics:montage";

    private MontageCrashRecovery() {}

    public static void mark(Object entity) throws ReflectiveOperationException {
        call(entity, "addTag", TAG);
    }

    public static boolean isMarked(Object entity) throws ReflectiveOperationException {
        return ((Set<?>) call(entity, "getTags")).contains(TAG);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Newly spawned entities are ignored, so marking a montage entity in play never removes it
        // at once.
        if (!event.loadedFromDisk()) return;
        try {
            Object entity = call(event, "getEntity");
            if (!isMarked(entity)) return;
            call(entity, "discard");
            // Cancelling the join after discard keeps the entity from being added to the level.
            event.setCanceled(true);
        } catch (ReflectiveOperationException error) {
            System.err.println("[Sable Schematics] Montage recovery failed: " + error);
        }
    }

    /**
     * Unlike HandSchematicBuild.call, this searches only public methods of the runtime class and
     * never treats a Class as a static target.
     */
    public static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length) continue;
            Class<?>[] parameters = method.getParameterTypes();
            boolean match = true;
            for (int index = 0; index < parameters.length; index++) {
                Class<?> required = parameters[index];
                // int, boolean and double parameters are matched against their wrapper types,
                // since arguments arrive boxed; other primitive parameters reject null arguments.
                if (required == int.class) required = Integer.class;
                else if (required == boolean.class) required = Boolean.class;
                else if (required == double.class) required = Double.class;
                if (args[index] == null ? required.isPrimitive() : !required.isInstance(args[index])) { match = false; break; }
            }
            if (match) return method.invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }
}
