/*
 * Helpers over vanilla structure-template NBT (size, palette, blocks, entities). merge and shifted
 * build a new template by passing each source through append, which re-indexes the source palette
 * into a shared deduplicated palette, translates block and entity positions, and tracks the
 * largest block corner for size. filterEntities prunes a template's entities by policy.
 * remapSimulatedSpringTargets rewrites spring goals in an already merged template, in place.
 */
package dev.evletia.sableschematics.capture;

import dev.evletia.sableschematics.compat.NbtCompat;
import dev.evletia.sableschematics.model.EntityCapturePolicy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class StructureNbt {
    private StructureNbt() {}

    /**
     * Each entity is instantiated from a copy of its NBT only to learn whether it is living or a
     * player; an id that cannot be created yields null, which passes false for both. The entities
     * list is replaced by the kept entries, and a template without one is left as is.
     */
    public static void filterEntities(CompoundTag template, Level level) {
        if (!template.contains("entities", Tag.TAG_LIST)) return;

        ListTag original = template.getList("entities", Tag.TAG_COMPOUND);
        ListTag allowed = new ListTag();
        for (Tag element : original) {
            CompoundTag entry = (CompoundTag) element;
            CompoundTag entityTag = entry.getCompound("nbt");
            String entityId = entityTag.getString("id");
            Entity entity = EntityType.create(entityTag.copy(), level).orElse(null);
            if (EntityCapturePolicy.allow(
                entityId,
                entity instanceof LivingEntity,
                entity instanceof Player
            )) {
                NbtCompat.add(allowed, entry.copy());
            }
        }
        template.put("entities", allowed);
    }

    /**
     * Walks the blocks list in place and returns how many spring goals were rewritten. A goal
     * tagged with GoalSubLevel is rebased from that ship's plot onto its build offset. An untagged
     * goal is rebased from the selection only when the static layer was saved and the goal lies
     * inside the selection. GoalSubLevel is dropped in every case, and a goal that cannot be
     * rebased loses Goal entirely.
     */
    public static int remapSimulatedSpringTargets(
        CompoundTag structure,
        BlockPos worldMin,
        BlockPos worldMax,
        BlockPos normalize,
        boolean staticStructureSaved,
        Map<UUID, BlockPos> shipPlotMinByUuid,
        Map<UUID, BlockPos> shipOffsetByUuid
    ) {
        if (!structure.contains("blocks", Tag.TAG_LIST)) return 0;
        int remapped = 0;
        for (Tag blockEntry : structure.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) blockEntry;
            if (!block.contains("nbt", Tag.TAG_COMPOUND)) continue;
            CompoundTag blockEntityData = block.getCompound("nbt");
            if (!"simulated:spring".equals(blockEntityData.getString("id")) || !blockEntityData.contains("Goal", Tag.TAG_LONG)) continue;
            // Goal is stored as a packed BlockPos long.
            BlockPos sourceGoal = BlockPos.of(blockEntityData.getLong("Goal"));
            BlockPos remappedGoal = null;
            if (blockEntityData.hasUUID("GoalSubLevel")) {
                UUID goalUuid = blockEntityData.getUUID("GoalSubLevel");
                BlockPos sourcePlotMin = shipPlotMinByUuid.get(goalUuid);
                BlockPos buildOffset = shipOffsetByUuid.get(goalUuid);
                // If the UUID names a ship that was not captured, remappedGoal stays null and the
                // goal is dropped rather than tried as a static position.
                if (sourcePlotMin != null && buildOffset != null) {
                    remappedGoal = sourceGoal.subtract(sourcePlotMin).offset(buildOffset);
                }
            } else if (staticStructureSaved && contains(worldMin, worldMax, sourceGoal)) {
                // Example: worldMin (100,60,200), normalize (3,0,5) and goal (105,64,210) give
                // (5,4,10), then (8,4,15).
                remappedGoal = sourceGoal.subtract(worldMin).offset(normalize);
            }
            blockEntityData.remove("GoalSubLevel");
            if (remappedGoal == null) {
                blockEntityData.remove("Goal");
            } else {
                blockEntityData.putLong("Goal", remappedGoal.asLong());
                remapped++;
            }
        }
        return remapped;
    }

    /**
     * Inclusive on both ends, matching the selection box.
     */
    private static boolean contains(BlockPos min, BlockPos max, BlockPos point) {
        return point.getX() >= min.getX() && point.getX() <= max.getX()
            && point.getY() >= min.getY() && point.getY() <= max.getY()
            && point.getZ() >= min.getZ() && point.getZ() <= max.getZ();
    }

    /**
     * Builds a fresh template. first is appended before second, so its palette entries keep the
     * low indices and its blocks come first. Size runs from the origin to the largest block
     * position plus one, at least 1 per axis, and entities do not affect it. DataVersion is the
     * larger of the two, with a missing value read as 0.
     */
    public static CompoundTag merge(CompoundTag first, BlockPos firstOffset, CompoundTag second, BlockPos secondOffset) {
        CompoundTag result = new CompoundTag();
        ListTag palette = new ListTag();
        // Keys are the copied palette entries and lookup is by tag contents, so identical block
        // states from both sources share one index.
        Map<CompoundTag, Integer> paletteIndexes = new HashMap<>();
        ListTag blocks = new ListTag();
        ListTag entities = new ListTag();
        Bounds bounds = new Bounds();
        append(first, firstOffset, palette, paletteIndexes, blocks, entities, bounds);
        append(second, secondOffset, palette, paletteIndexes, blocks, entities, bounds);

        result.put("size", intList(
            Math.max(1, bounds.maxX + 1),
            Math.max(1, bounds.maxY + 1),
            Math.max(1, bounds.maxZ + 1)
        ));
        result.put("palette", palette);
        result.put("blocks", blocks);
        result.put("entities", entities);
        result.putInt("DataVersion", Math.max(first.getInt("DataVersion"), second.getInt("DataVersion")));
        return result;
    }

    /**
     * Translates a template by offset; empty() contributes nothing, so the result holds only
     * source's content, re-indexed and moved.
     */
    public static CompoundTag shifted(CompoundTag source, BlockPos offset) {
        return merge(empty(), BlockPos.ZERO, source, offset);
    }

    /**
     * A 1x1x1 template with no palette, blocks or entities and no DataVersion.
     */
    public static CompoundTag empty() {
        CompoundTag empty = new CompoundTag();
        empty.put("size", intList(1, 1, 1));
        empty.put("palette", new ListTag());
        empty.put("blocks", new ListTag());
        empty.put("entities", new ListTag());
        return empty;
    }

    private static void append(
        CompoundTag source,
        BlockPos offset,
        ListTag palette,
        Map<CompoundTag, Integer> paletteIndexes,
        ListTag blocks,
        ListTag entities,
        Bounds bounds
    ) {
        ListTag sourcePalette = source.getList("palette", Tag.TAG_COMPOUND);
        // sourceToDestination[i] is the merged palette index for source entry i; for example, if
        // first had [stone, air] and second has [air, dirt], second maps to [1, 2].
        int[] sourceToDestination = new int[sourcePalette.size()];
        for (int i = 0; i < sourcePalette.size(); i++) {
            CompoundTag entry = sourcePalette.getCompound(i);
            Integer existing = paletteIndexes.get(entry);
            if (existing == null) {
                existing = palette.size();
                CompoundTag copy = entry.copy();
                NbtCompat.add(palette, copy);
                paletteIndexes.put(copy, existing);
            }
            sourceToDestination[i] = existing;
        }

        for (Tag blockEntry : source.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = ((CompoundTag) blockEntry).copy();
            int[] position = readInt3(block.getList("pos", Tag.TAG_INT));
            position[0] += offset.getX();
            position[1] += offset.getY();
            position[2] += offset.getZ();
            // Any block landing below zero aborts the whole merge; capture normalizes ship offsets
            // so that its inputs stay non-negative.
            if (position[0] < 0 || position[1] < 0 || position[2] < 0) {
                throw new IllegalArgumentException("Structure merge offset produced negative coordinates");
            }
            block.put("pos", intList(position[0], position[1], position[2]));
            int state = block.getInt("state");
            // A state index outside the source palette is kept unchanged rather than remapped.
            if (state >= 0 && state < sourceToDestination.length) block.putInt("state", sourceToDestination[state]);
            NbtCompat.add(blocks, block);
            bounds.include(position[0], position[1], position[2]);
        }

        for (Tag entityEntry : source.getList("entities", Tag.TAG_COMPOUND)) {
            CompoundTag entity = ((CompoundTag) entityEntry).copy();
            ListTag pos = entity.getList("pos", Tag.TAG_DOUBLE);
            // Entity positions are moved but not bounds-checked and not counted in size; lists
            // shorter than three values are left unchanged.
            if (pos.size() >= 3) {
                entity.put("pos", doubleList(
                    pos.getDouble(0) + offset.getX(),
                    pos.getDouble(1) + offset.getY(),
                    pos.getDouble(2) + offset.getZ()
                ));
            }
            // blockPos is shifted by the same offset so it stays in step with pos.
            ListTag blockPos = entity.getList("blockPos", Tag.TAG_INT);
            if (blockPos.size() >= 3) {
                int[] anchor = readInt3(blockPos);
                entity.put("blockPos", intList(anchor[0] + offset.getX(), anchor[1] + offset.getY(), anchor[2] + offset.getZ()));
            }
            NbtCompat.add(entities, entity);
        }
    }

    private static int[] readInt3(ListTag list) {
        return new int[] {list.getInt(0), list.getInt(1), list.getInt(2)};
    }

    private static ListTag intList(int x, int y, int z) {
        ListTag list = new ListTag();
        NbtCompat.add(list, IntTag.valueOf(x));
        NbtCompat.add(list, IntTag.valueOf(y));
        NbtCompat.add(list, IntTag.valueOf(z));
        return list;
    }

    private static ListTag doubleList(double x, double y, double z) {
        ListTag list = new ListTag();
        NbtCompat.add(list, DoubleTag.valueOf(x));
        NbtCompat.add(list, DoubleTag.valueOf(y));
        NbtCompat.add(list, DoubleTag.valueOf(z));
        return list;
    }

    /**
     * Maxima start at zero, so size always spans from the origin, even when every block sits at
     * high coordinates.
     */
    private static final class Bounds {
        int maxX = 0;
        int maxY = 0;
        int maxZ = 0;

        void include(int x, int y, int z) {
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
    }
}
