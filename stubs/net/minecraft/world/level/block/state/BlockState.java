// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with property
// values. States are values: equal block and values make equal states.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean hasBlockEntity() { return block.hasBlockEntity(); }
    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public BlockState rotate(Rotation rotation) { return block.rotate(this, rotation); }
    public BlockState mirror(Mirror mirror) { return block.mirror(this, mirror); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Object value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    /**
     * Adds a property the block lacks and accepts any value; Minecraft throws for either.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.remove(property);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    @Override public boolean equals(Object other) { return other instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return Objects.hash(block, values); }
    @Override public String toString() { return block + (values.isEmpty() ? "" : values.toString()); }
}
