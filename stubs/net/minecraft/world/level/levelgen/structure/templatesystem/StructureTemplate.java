// Stand-in for Minecraft's StructureTemplate: fills from a level, saves and loads real structure
// NBT (size, palette, blocks, entities) and places it with the settings' mirror and rotation.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    /**
     * The real class keeps blocks in one or more palettes, each split into full blocks, other
     * blocks and block entities; here one flat list keeps the y, z, x scan order of fillFromWorld.
     */
    private final List<BlockInfo> blocks = new ArrayList<>();
    private final List<EntityInfo> entities = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public record BlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    public record EntityInfo(Vec3 pos, BlockPos blockPos, CompoundTag nbt) {}

    public Vec3i getSize() { return size; }
    public List<BlockInfo> blocks() { return blocks; }
    public List<EntityInfo> entities() { return entities; }

    public void fillFromWorld(Level level, BlockPos start, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        this.size = size;
        blocks.clear();
        entities.clear();
        for (int y = 0; y < size.getY(); y++) for (int z = 0; z < size.getZ(); z++) for (int x = 0; x < size.getX(); x++) {
            BlockPos world = start.offset(x, y, z);
            BlockState state = level.getBlockState(world);
            if (toIgnore != null && state.is(toIgnore)) continue;
            BlockEntity blockEntity = level.getBlockEntity(world);
            // The real call passes the level's registry access to saveWithId; this stub passes
            // null.
            blocks.add(new BlockInfo(new BlockPos(x, y, z), state, blockEntity == null ? null : blockEntity.saveWithId(null)));
        }
        if (!withEntities) return;
        AABB box = new AABB(start.getX(), start.getY(), start.getZ(), start.getX() + size.getX(), start.getY() + size.getY(), start.getZ() + size.getZ());
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box)) {
            if (entity instanceof Player) continue;
            CompoundTag nbt = new CompoundTag();
            entity.save(nbt);
            Vec3 pos = new Vec3(entity.getX() - start.getX(), entity.getY() - start.getY(), entity.getZ() - start.getZ());
            entities.add(new EntityInfo(pos, entity.blockPosition().subtract(start), nbt));
        }
    }

    /**
     * Unlike the real save, no DataVersion is written, and there is always one palette under
     * "palette", never several under "palettes".
     */
    public CompoundTag save(CompoundTag tag) {
        ListTag palette = new ListTag();
        List<BlockState> states = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (BlockInfo info : blocks) {
            int index = states.indexOf(info.state());
            if (index < 0) {
                index = states.size();
                states.add(info.state());
                palette.add(NbtUtils.writeBlockState(info.state()));
            }
            CompoundTag block = new CompoundTag();
            block.put("pos", ints(info.pos().getX(), info.pos().getY(), info.pos().getZ()));
            block.putInt("state", index);
            if (info.nbt() != null) block.put("nbt", info.nbt().copy());
            blockList.add(block);
        }
        ListTag entityList = new ListTag();
        for (EntityInfo info : entities) {
            CompoundTag entity = new CompoundTag();
            ListTag pos = new ListTag();
            pos.add(DoubleTag.valueOf(info.pos().x()));
            pos.add(DoubleTag.valueOf(info.pos().y()));
            pos.add(DoubleTag.valueOf(info.pos().z()));
            entity.put("pos", pos);
            entity.put("blockPos", ints(info.blockPos().getX(), info.blockPos().getY(), info.blockPos().getZ()));
            entity.put("nbt", info.nbt().copy());
            entityList.add(entity);
        }
        tag.put("size", ints(size.getX(), size.getY(), size.getZ()));
        tag.put("palette", palette);
        tag.put("blocks", blockList);
        tag.put("entities", entityList);
        return tag;
    }

    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        entities.clear();
        // Only the "palette" key is read here; the real load also reads several palettes from
        // "palettes".
        ListTag sizeList = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeList.getInt(0), sizeList.getInt(1), sizeList.getInt(2));
        List<BlockState> palette = new ArrayList<>();
        for (Tag entry : tag.getList("palette", Tag.TAG_COMPOUND)) palette.add(NbtUtils.readBlockState(blockGetter, (CompoundTag) entry));
        for (Tag entry : tag.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            int state = block.getInt("state");
            // A state index outside the palette drops the block here, where the real palette gives
            // air for it.
            if (state < 0 || state >= palette.size()) continue;
            blocks.add(new BlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(state),
                block.contains("nbt", Tag.TAG_COMPOUND) ? block.getCompound("nbt") : null));
        }
        for (Tag entry : tag.getList("entities", Tag.TAG_COMPOUND)) {
            CompoundTag entity = (CompoundTag) entry;
            ListTag pos = entity.getList("pos", Tag.TAG_DOUBLE);
            ListTag blockPos = entity.getList("blockPos", Tag.TAG_INT);
            entities.add(new EntityInfo(new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)),
                new BlockPos(blockPos.getInt(0), blockPos.getInt(1), blockPos.getInt(2)), entity.getCompound("nbt")));
        }
    }

    /** Places every block (air included) and every entity; false when there are no blocks. */
    public boolean placeInWorld(Level level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        // Placement ignores the pivot and random arguments and the settings' processors, bounding
        // box and ignore-entities flag, which the real class applies; entities are also moved but
        // not turned by the mirror and rotation.
        if (blocks.isEmpty()) return false;
        for (BlockInfo info : blocks) {
            BlockPos world = calculateRelativePosition(settings, info.pos()).offset(offset);
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            level.setBlock(world, state, flags);
            level.removeBlockEntity(world);
            if (info.nbt() != null) {
                CompoundTag nbt = info.nbt().copy();
                nbt.putInt("x", world.getX());
                nbt.putInt("y", world.getY());
                nbt.putInt("z", world.getZ());
                level.setBlockEntity(BlockEntity.loadStatic(world, state, nbt, null));
            }
        }
        for (EntityInfo info : entities) {
            Vec3 pos = transform(info.pos(), settings);
            CompoundTag nbt = info.nbt().copy();
            nbt.remove("UUID");
            EntityType.create(nbt, level).ifPresent(entity -> {
                entity.setUUID(UUID.randomUUID());
                entity.setPos(pos.x() + offset.getX(), pos.y() + offset.getY(), pos.z() + offset.getZ());
                level.addFreshEntity(entity);
            });
        }
        return true;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        return transform(pos, settings.getMirror(), settings.getRotation(), settings.getRotationPivot());
    }

    public static BlockPos transform(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (mirror == Mirror.LEFT_RIGHT) z = -z;
        else if (mirror == Mirror.FRONT_BACK) x = -x;
        int px = pivot.getX(), pz = pivot.getZ();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> new BlockPos(x, y, z);
        };
    }

    private static Vec3 transform(Vec3 pos, StructurePlaceSettings settings) {
        double x = pos.x(), z = pos.z();
        if (settings.getMirror() == Mirror.LEFT_RIGHT) z = 1.0 - z;
        else if (settings.getMirror() == Mirror.FRONT_BACK) x = 1.0 - x;
        double px = settings.getRotationPivot().getX(), pz = settings.getRotationPivot().getZ();
        return switch (settings.getRotation()) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, pos.y(), px + pz + 1 - x);
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, pos.y(), pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, pos.y(), pz + pz + 1 - z);
            default -> new Vec3(x, pos.y(), z);
        };
    }

    private static ListTag ints(int x, int y, int z) {
        ListTag list = new ListTag();
        list.add(IntTag.valueOf(x));
        list.add(IntTag.valueOf(y));
        list.add(IntTag.valueOf(z));
        return list;
    }
}
