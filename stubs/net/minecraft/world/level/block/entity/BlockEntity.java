// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity. A block entity of a
// mod that is not here keeps its saved NBT as it is, so it round-trips through templates.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final String typeId;
    protected final BlockPos worldPosition;
    protected Level level;
    private final BlockState blockState;
    private CompoundTag data = new CompoundTag();

    public BlockEntity(String typeId, BlockPos pos, BlockState state) {
        this.typeId = typeId;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    /** Creates the block entity that a saved tag names, loaded from that tag. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        BlockEntity entity = new BlockEntity(tag.getString("id"), pos, state);
        entity.loadWithComponents(tag, registries);
        return entity;
    }

    public BlockPos getBlockPos() { return worldPosition; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public BlockState getBlockState() { return blockState; }
    /** Nothing is saved to disk here, so there is nothing to mark. */
    public void setChanged() {}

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
}
