// Stand-in for Minecraft's net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    /**
     * Always builds a new tag, where Minecraft shares one tag for empty strings.
     */
    public static StringTag valueOf(String value) { return new StringTag(value); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput output) throws IOException { output.writeUTF(value); }
    @Override public String getAsString() { return value; }
}
