// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * toString gives the Arrays form such as [1, 2], not the SNBT text the game's tags print.
 */
public record LongArrayTag(long[] value) implements Tag {
    @Override public byte getId() { return TAG_LONG_ARRAY; }
    @Override public Tag copy() { return new LongArrayTag(value.clone()); }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(value.length); for (long v : value) output.writeLong(v); }
    @Override public boolean equals(Object other) { return other instanceof LongArrayTag tag && Arrays.equals(tag.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() { return Arrays.toString(value); }
}
