/*
 * Reflectively removes Schematicannon montage blocks and records which positions a belt occupies
 * so they can be removed later. trackBelt fills a caller-owned position set from a belt's anchor
 * and direction; clear later sets each recorded position to air and reports how many were cleared.
 * Game classes are looked up by name at call time, so both methods catch any Throwable and report
 * failure through a log line instead of throwing.
 */
package dev.evletia.sableschematics.restore;

import java.lang.reflect.Method;
import java.util.Set;

/** Reflective cleanup of Schematicannon montage blocks. */
public final class MontageCleanup {
    private MontageCleanup() {}

    /** Sets every tracked position to air. Returns the number cleared, or -1 on internal failure. */
    public static int clear(Object level, Set<?> positions) {
        // Empty or missing input clears nothing and returns 0 without touching the level.
        if (level == null || positions == null || positions.isEmpty()) return 0;
        try {
            Class<?> blockPos = Class.forName("net.minecraft.core.BlockPos");
            Class<?> state = Class.forName("net.minecraft.world.level.block.state.BlockState");
            Object air = Class.forName("net.minecraft.world.level.block.Blocks").getField("AIR").get(null);
            Object airState = air.getClass().getMethod("defaultBlockState").invoke(air);
            // findMethod needs the exact parameter types, so the primitive int flags parameter is
            // named as int.class.
            Method setBlock = findMethod(level.getClass(), "setBlock", blockPos, state, int.class);
            int cleared = 0;
            for (Object pos : positions) {
                // Null entries are skipped but still count in the total that is logged.
                if (pos == null) continue;
                Object result = setBlock.invoke(level, pos, airState, 3);
                // A false return is not counted as cleared; any result that is not a Boolean is
                // counted.
                if (!(result instanceof Boolean) || (Boolean) result) cleared++;
            }
            System.out.println("[Sable Schematics] Cleared Schematicannon montage blocks=" + cleared + "/" + positions.size());
            return cleared;
        } catch (Throwable error) {
            System.err.println("[Sable Schematics] Montage cleanup failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
            return -1;
        }
    }

    /** Tracks the positions of a belt running from its anchor; falls back to the anchor alone. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void trackBelt(Set positions, Object anchor, Object beltState, int maxLength) {
        if (positions == null || anchor == null || beltState == null || maxLength <= 0) return;
        try {
            Class<?> blockPos = Class.forName("net.minecraft.core.BlockPos");
            Class<?> state = Class.forName("net.minecraft.world.level.block.state.BlockState");
            Class<?> property = Class.forName("net.minecraft.world.level.block.state.properties.Property");
            Class<?> beltBlock = Class.forName("com.simibubi.create.content.kinetics.belt.BeltBlock");
            Object part = beltBlock.getField("PART").get(null);
            Object beltPart = beltState.getClass().getMethod("getValue", property).invoke(beltState, part);
            // The START part is passed as the boolean to nextSegmentPosition, so start segments
            // may step in the opposite direction.
            boolean start = beltPart != null && "START".equals(String.valueOf(beltPart));
            Object zero = blockPos.getField("ZERO").get(null);
            // Asking for the next segment position from ZERO yields the step vector itself rather
            // than an absolute position.
            Object direction = beltBlock.getMethod("nextSegmentPosition", state, blockPos, boolean.class).invoke(null, beltState, zero, start);
            Method getX = blockPos.getMethod("getX"), getY = blockPos.getMethod("getY"), getZ = blockPos.getMethod("getZ");
            Method offset = blockPos.getMethod("offset", int.class, int.class, int.class), toImmutable = blockPos.getMethod("immutable");
            int stepX = ((Number) getX.invoke(direction)).intValue(), stepY = ((Number) getY.invoke(direction)).intValue(), stepZ = ((Number) getZ.invoke(direction)).intValue();
            // Example: step (1,0,0) and maxLength 3 add anchor, anchor+1 x and anchor+2 x; index 0
            // always adds the anchor itself.
            for (int index = 0; index < maxLength; index++) {
                positions.add(toImmutable.invoke(offset.invoke(anchor, stepX * index, stepY * index, stepZ * index)));
            }
        } catch (Throwable error) {
            // On any failure the anchor alone is recorded, so clear still removes at least that
            // block; positions added before the failure stay in the set.
            positions.add(anchor);
            System.err.println("[Sable Schematics] Belt montage tracking fell back to anchor: " + error.getClass().getSimpleName());
        }
    }

    /**
     * Walks up the superclass chain with exact parameter types and returns the first declaration
     * found, made accessible in case it is not public.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try { Method method = current.getDeclaredMethod(name, parameters); method.setAccessible(true); return method; }
            catch (NoSuchMethodException ignored) {}
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
