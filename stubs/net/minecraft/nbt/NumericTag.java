// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: one number of any NBT width.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public abstract class NumericTag implements Tag {
    protected final Number value;
    private final byte id;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    /**
     * Truncates toward zero, so -1.5 gives -1; Minecraft floors float and double tags to -2.
     */
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public double getAsDouble() { return value.doubleValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public byte getAsByte() { return value.byteValue(); }

    @Override
    public void write(DataOutput output) throws IOException {
        switch (id) {
            case TAG_BYTE -> output.writeByte(value.byteValue());
            case TAG_SHORT -> output.writeShort(value.shortValue());
            case TAG_INT -> output.writeInt(value.intValue());
            case TAG_LONG -> output.writeLong(value.longValue());
            case TAG_FLOAT -> output.writeFloat(value.floatValue());
            default -> output.writeDouble(value.doubleValue());
        }
    }

    @Override public boolean equals(Object other) { return other instanceof NumericTag tag && tag.id == id && tag.value.equals(value); }
    @Override public int hashCode() { return Objects.hash(id, value); }
    /**
     * Lacks Minecraft's SNBT suffixes such as 1b.
     */
    @Override public String toString() { return value.toString(); }
}
