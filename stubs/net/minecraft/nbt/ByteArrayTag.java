// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * toString gives the Arrays form such as [1, 2], not the SNBT text the game's tags print.
 */
public record ByteArrayTag(byte[] value) implements Tag {
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public Tag copy() { return new ByteArrayTag(value.clone()); }
    @Override public void write(DataOutput output) throws IOException { output.writeInt(value.length); output.write(value); }
    @Override public boolean equals(Object other) { return other instanceof ByteArrayTag tag && Arrays.equals(tag.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
    @Override public String toString() { return Arrays.toString(value); }
}
