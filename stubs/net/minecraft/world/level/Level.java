// Stand-in for Minecraft's net.minecraft.world.level.Level: block states, block entities and
// entities of one dimension, every chunk loaded. It also carries the Sable sub-level container
// that Sable's mixin adds to each level (SubLevelContainerHolder).
package net.minecraft.world.level;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.mixinterface.plot.SubLevelContainerHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level implements SubLevelContainerHolder {
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private SubLevelContainer plotContainer;

    protected Level(boolean clientSide) {
        this.isClientSide = clientSide;
    }

    public boolean isClientSide() { return isClientSide; }
    public RandomSource getRandom() { return random; }
    public boolean hasChunkAt(BlockPos pos) { return true; }
    public boolean isLoaded(BlockPos pos) { return true; }

    @Override
    public SubLevelContainer sable$getPlotContainer() {
        return plotContainer;
    }

    public void sable$setPlotContainer(SubLevelContainer container) {
        this.plotContainer = container;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Flags are ignored: no neighbour updates or client packets, and no block entity is created
     * for the new state, unlike Minecraft.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old.equals(state)) return false;
        pos = pos.immutable();
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        if (old.getBlock() != state.getBlock()) blockEntities.remove(pos);
        return true;
    }

    /** Every non-air block position of this level. */
    public List<BlockPos> blockPositions() {
        return new ArrayList<>(blocks.keySet());
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Stored whatever block is there; Minecraft's chunk refuses a block entity whose block state
     * has none.
     */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    /** Adds a new entity; NeoForge's EntityJoinLevelEvent may cancel its joining. */
    public boolean addFreshEntity(Entity entity) {
        return join(entity, false);
    }

    protected boolean join(Entity entity, boolean loadedFromDisk) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        entity.setLevel(this);
        // An entity whose UUID is already present is still added here; Minecraft's server level
        // refuses it.
        return entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    /**
     * Both queries match by position inside the box, not by bounding-box overlap as in Minecraft.
     */
    public List<Entity> getEntities(EntityType<?> type, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity.getType() == type && box.contains(entity.getX(), entity.getY(), entity.getZ()) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && box.contains(entity.getX(), entity.getY(), entity.getZ())) found.add(type.cast(entity));
        }
        return found;
    }
}
