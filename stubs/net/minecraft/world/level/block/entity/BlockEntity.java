// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity. A block entity of a
// mod that is not here keeps its saved NBT as it is, so it round-trips through templates.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private static final Map<String, Function<BlockPos, BlockEntity>> TYPES = new HashMap<>();
    private final String typeId;
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    private CompoundTag data = new CompoundTag();
    private boolean changed;

    public BlockEntity(String typeId, BlockPos pos, BlockState state) {
        this.typeId = typeId;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public static void registerType(String id, Function<BlockPos, BlockEntity> factory) {
        TYPES.put(id, factory);
    }

    /** Creates the block entity that a saved tag names, loaded from that tag. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        String id = tag.getString("id");
        Function<BlockPos, BlockEntity> factory = TYPES.get(id);
        BlockEntity entity = factory == null ? new BlockEntity(id, pos, state) : factory.apply(pos);
        entity.blockState = state;
        entity.loadWithComponents(tag, registries);
        return entity;
    }

    public String getTypeId() { return typeId; }
    public BlockPos getBlockPos() { return worldPosition; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockState getBlockState() { return blockState; }
    public boolean hasLevel() { return level != null; }
    public void setChanged() { changed = true; }
    public boolean isChanged() { return changed; }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.merge(data);
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        data = tag.copy();
        for (String key : new String[] {"id", "x", "y", "z"}) data.remove(key);
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    public final CompoundTag saveWithId(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        tag.putString("id", typeId);
        return tag;
    }

    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithId(registries);
        tag.putInt("x", worldPosition.getX());
        tag.putInt("y", worldPosition.getY());
        tag.putInt("z", worldPosition.getZ());
        return tag;
    }
}
