// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: block states as {Name, Properties} and
// block positions as int arrays.
package net.minecraft.nbt;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), property.getName(value)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // Ignores blocks and reads BuiltInRegistries.BLOCK; Minecraft uses the given getter and
        // gives air for an unknown id.
        if (!tag.contains("Name", Tag.TAG_STRING)) return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace("air")).defaultBlockState();
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("Name"))).defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            // Minecraft skips a property the block lacks; this falls back to Property.named.
            Property property = state.getValues().keySet().stream().filter(p -> p.getName().equals(name)).findFirst().orElse(Property.named(name));
            state = state.setValue(property, property.parse(properties.getString(name)));
        }
        return state;
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] value = tag.getIntArray(key);
        return value.length == 3 ? Optional.of(new BlockPos(value[0], value[1], value[2])) : Optional.empty();
    }

    public static IntArrayTag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }
}
