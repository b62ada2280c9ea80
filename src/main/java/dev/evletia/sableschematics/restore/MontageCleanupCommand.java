/*
 * Registers the operator command /sable_montage_cleanup legacy <radius> [confirm], which finds
 * block display entities around the command source that lack the montage tag. Without confirm it
 * only counts and reports them; with confirm it discards each and reports the count removed. The
 * command result is that count, or 0 on failure. All game access goes through
 * MontageCrashRecovery.call, so the dispatcher and source are handled as plain Objects.
 */
package dev.evletia.sableschematics.restore;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "sable_schematics")
public final class MontageCleanupCommand {
    private MontageCleanupCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        try {
            // The dispatcher is fetched reflectively and cast unchecked to a dispatcher over
            // Object sources, matching the Object-typed builders below.
            Object dispatcher = MontageCrashRecovery.call(event, "getDispatcher");
            ((CommandDispatcher<Object>) dispatcher).register(
                LiteralArgumentBuilder.<Object>literal("sable_montage_cleanup")
                    .requires(MontageCleanupCommand::isOperator)
                    .then(LiteralArgumentBuilder.<Object>literal("legacy")
                        .then(RequiredArgumentBuilder.<Object, Integer>argument("radius", IntegerArgumentType.integer(1, 32))
                            .executes(context -> cleanup(context.getSource(), IntegerArgumentType.getInteger(context, "radius"), false))
                            .then(LiteralArgumentBuilder.<Object>literal("confirm")
                                .executes(context -> cleanup(context.getSource(), IntegerArgumentType.getInteger(context, "radius"), true))))));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Unable to register Sable montage cleanup command", error);
        }
    }

    /**
     * Requires permission level 2; a reflective failure returns false, which hides the command
     * from that source.
     */
    private static boolean isOperator(Object source) {
        try {
            return Boolean.TRUE.equals(MontageCrashRecovery.call(source, "hasPermission", 2));
        } catch (ReflectiveOperationException ignored) { return false; }
    }

    private static int cleanup(Object source, int radius, boolean confirmed) {
        try {
            List<Object> candidates = findLegacyDisplays(source, radius);
            if (!confirmed) {
                // Unconfirmed runs never remove entities and return the number found.
                message(source, "Found " + candidates.size() + " unmarked block displays within " + radius + " blocks. These may include displays from other mods. No entities removed. To remove them: /sable_montage_cleanup legacy " + radius + " confirm");
                return candidates.size();
            }
            int removed = 0;
            // removed counts every candidate whose discard call returned; the first reflective
            // failure stops the loop and goes to the error path, leaving earlier discards done.
            for (Object entity : candidates) { MontageCrashRecovery.call(entity, "discard"); removed++; }
            message(source, "Removed " + removed + " unmarked block displays within " + radius + " blocks.");
            return removed;
        } catch (ReflectiveOperationException error) {
            System.err.println("[Sable Schematics] Legacy montage cleanup failed: " + error);
            try { message(source, "Cleanup failed; see the game log for details."); } catch (ReflectiveOperationException ignored) {}
            return 0;
        }
    }

    /**
     * Searches a cube of side 2 × radius, then keeps only entities within a sphere of that radius.
     * Example: radius 4 and an entity offset (3,3,0) gives 9+9+0 = 18 > 16, so it is dropped
     * despite lying inside the box.
     */
    private static List<Object> findLegacyDisplays(Object source, int radius) throws ReflectiveOperationException {
        Object center = MontageCrashRecovery.call(source, "getPosition");
        // Calls the no-argument methods x, y and z on the source position.
        double x = number(center, "x"), y = number(center, "y"), z = number(center, "z");
        Object box = Class.forName("net.minecraft.world.phys.AABB")
            .getConstructor(double.class, double.class, double.class, double.class, double.class, double.class)
            .newInstance(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        Object entityType = Class.forName("net.minecraft.world.entity.EntityType").getField("BLOCK_DISPLAY").get(null);
        Object level = MontageCrashRecovery.call(source, "getLevel");
        // The predicate accepts every entity; the tag and distance filters are applied afterwards.
        List<?> nearby = (List<?>) MontageCrashRecovery.call(level, "getEntities", entityType, box, (Predicate<Object>) entity -> true);
        List<Object> result = new ArrayList<>();
        for (Object entity : nearby) {
            // Tagged montage entities are skipped, since these are handled by
            // MontageCrashRecovery.
            if (MontageCrashRecovery.isMarked(entity)) continue;
            double dx = number(entity, "getX") - x, dy = number(entity, "getY") - y, dz = number(entity, "getZ") - z;
            if (dx * dx + dy * dy + dz * dz <= radius * radius) result.add(entity);
        }
        return result;
    }

    private static double number(Object target, String name) throws ReflectiveOperationException {
        return ((Number) MontageCrashRecovery.call(target, name)).doubleValue();
    }

    private static void message(Object source, String text) throws ReflectiveOperationException {
        Object component = Class.forName("net.minecraft.network.chat.Component").getMethod("literal", String.class).invoke(null, text);
        // The message is wrapped in a Supplier as sendSuccess expects, with false as its second
        // argument.
        MontageCrashRecovery.call(source, "sendSuccess", (Supplier<Object>) () -> component, false);
    }
}
