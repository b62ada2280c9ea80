// Stand-in for Create's LaunchedItem: one block, belt or entity in flight from the cannon to its
// target. It counts down its ticks and, on the server, places itself when it lands.
package com.simibubi.create.content.schematics.cannon;

import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LaunchedItem {
    public int totalTicks;
    public int ticksRemaining;
    public BlockPos target;
    public ItemStack stack;

    LaunchedItem() {
    }

    LaunchedItem(BlockPos start, BlockPos target, ItemStack stack) {
        this.target = target;
        this.stack = stack;
        // Flight lasts one tick per block of distance, at least 10, so 100 blocks away gives 100
        // ticks; Create instead uses four times the square root of the distance, so the same shot
        // takes 40 ticks.
        this.totalTicks = Math.max(10, (int) Math.sqrt(start.distSqr(target)));
        this.ticksRemaining = totalTicks;
    }

    public boolean update(Level world) {
        if (ticksRemaining > 0) {
            ticksRemaining--;
            return false;
        }
        if (world.isClientSide) return false;
        place(world);
        return true;
    }

    public CompoundTag serializeNBT(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("TotalTicks", totalTicks);
        tag.putInt("TicksLeft", ticksRemaining);
        tag.putLong("Target", target.asLong());
        // Only the item id is written, so the count and any components are lost on reload; Create
        // saves the whole stack here.
        if (stack != null && !stack.isEmpty()) tag.putString("Stack", String.valueOf(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        return tag;
    }

    void readNBT(CompoundTag tag, HolderLookup.Provider registries, HolderGetter<Block> blocks) {
        totalTicks = tag.getInt("TotalTicks");
        ticksRemaining = tag.getInt("TicksLeft");
        target = BlockPos.of(tag.getLong("Target"));
        Item item = tag.contains("Stack") ? BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("Stack"))) : null;
        stack = item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    public static LaunchedItem fromNBT(CompoundTag tag, HolderLookup.Provider registries, HolderGetter<Block> blocks) {
        LaunchedItem item = tag.contains("Length") ? new ForBelt() : tag.contains("BlockState") ? new ForBlockState() : new ForEntity();
        item.readNBT(tag, registries, blocks);
        return item;
    }

    abstract void place(Level world);

    public static class ForBlockState extends LaunchedItem {
        public BlockState state;
        public CompoundTag data;

        ForBlockState() {
        }

        public ForBlockState(BlockPos start, BlockPos target, ItemStack stack, BlockState state, CompoundTag data) {
            super(start, target, stack);
            this.state = state;
            this.data = data;
        }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider registries) {
            CompoundTag tag = super.serializeNBT(registries);
            tag.put("BlockState", NbtUtils.writeBlockState(state));
            if (data != null) tag.put("Data", data.copy());
            return tag;
        }

        @Override
        void readNBT(CompoundTag tag, HolderLookup.Provider registries, HolderGetter<Block> blocks) {
            super.readNBT(tag, registries, blocks);
            state = NbtUtils.readBlockState(blocks, tag.getCompound("BlockState"));
            data = tag.contains("Data", Tag.TAG_COMPOUND) ? tag.getCompound("Data") : null;
        }

        @Override
        void place(Level world) {
            // The state is set directly with flags 2 and 16, and the stack is ignored. Create
            // places the block through BlockHelper.placeSchematicBlock, which adds special cases
            // for some kinds of block.
            world.setBlock(target, state, 18);
            if (data != null) {
                CompoundTag nbt = data.copy();
                world.setBlockEntity(BlockEntity.loadStatic(target, state, nbt, null));
            }
        }
    }

    public static class ForBelt extends ForBlockState {
        public int length;
        public BeltBlockEntity.CasingType[] casings;

        ForBelt() {
        }

        public ForBelt(BlockPos start, BlockPos target, ItemStack stack, BlockState state, int length, BeltBlockEntity.CasingType[] casings) {
            super(start, target, stack, state, null);
            this.length = length;
            this.casings = casings;
        }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider registries) {
            CompoundTag tag = super.serializeNBT(registries);
            tag.putInt("Length", length);
            int[] ordinals = new int[casings.length];
            for (int i = 0; i < casings.length; i++) ordinals[i] = casings[i].ordinal();
            tag.putIntArray("Casing", ordinals);
            return tag;
        }

        @Override
        void readNBT(CompoundTag tag, HolderLookup.Provider registries, HolderGetter<Block> blocks) {
            super.readNBT(tag, registries, blocks);
            length = tag.getInt("Length");
            int[] ordinals = tag.getIntArray("Casing");
            casings = new BeltBlockEntity.CasingType[ordinals.length];
            for (int i = 0; i < ordinals.length; i++) casings[i] = BeltBlockEntity.CasingType.values()[ordinals[i]];
        }

        /** Lays the belt from its start segment forward, one segment a block. */
        @Override
        void place(Level world) {
            // Casings are never applied, and positions step only horizontally even for a sloped
            // belt. Create puts a shaft at the target, builds the chain with
            // BeltConnectorItem.createBelts, then sets each segment's casing.
            BlockPos pos = target;
            for (int i = 0; i < length; i++) {
                BeltPart part = i == 0 ? BeltPart.START : i == length - 1 ? BeltPart.END : BeltPart.MIDDLE;
                world.setBlock(pos, state.setValue(BeltBlock.PART, part), 18);
                pos = pos.relative(state.getValue(BeltBlock.HORIZONTAL_FACING));
            }
        }
    }

    public static class ForEntity extends LaunchedItem {
        public Entity entity;
        private CompoundTag deferredTag;

        ForEntity() {
        }

        public ForEntity(BlockPos start, BlockPos target, ItemStack stack, Entity entity) {
            super(start, target, stack);
            this.entity = entity;
        }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider registries) {
            CompoundTag tag = super.serializeNBT(registries);
            if (entity != null) {
                CompoundTag entityTag = new CompoundTag();
                entity.save(entityTag);
                tag.put("Entity", entityTag);
            }
            return tag;
        }

        @Override
        void readNBT(CompoundTag tag, HolderLookup.Provider registries, HolderGetter<Block> blocks) {
            super.readNBT(tag, registries, blocks);
            if (tag.contains("Entity")) deferredTag = tag.getCompound("Entity");
        }

        @Override
        public boolean update(Level world) {
            if (deferredTag != null) {
                entity = EntityType.create(deferredTag, world).orElse(null);
                deferredTag = null;
            }
            return super.update(world);
        }

        @Override
        void place(Level world) {
            if (entity != null) world.addFreshEntity(entity);
        }
    }
}
