// Stand-in for Minecraft's net.minecraft.nbt.ListTag: a list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }
    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }
    /**
     * Any type is taken, as in add; Minecraft's set and add throw on a type mismatch.
     */
    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }

    public boolean addTag(int index, Tag tag) {
        if (!list.isEmpty() && list.getFirst().getId() != tag.getId()) return false;
        list.add(index, tag);
        return true;
    }

    public int getElementType() { return list.isEmpty() ? TAG_END : list.getFirst().getId(); }
    public CompoundTag getCompound(int index) { return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag(); }
    public ListTag getList(int index) { return index >= 0 && index < size() && get(index) instanceof ListTag tag ? tag : new ListTag(); }
    /**
     * Any numeric element counts; Minecraft's getInt, getDouble and getFloat give 0 unless it is
     * exactly an int, double or float tag.
     */
    public int getInt(int index) { return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.getAsInt() : 0; }
    public double getDouble(int index) { return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.getAsDouble() : 0; }
    public float getFloat(int index) { return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.getAsFloat() : 0; }
    public String getString(int index) { return index >= 0 && index < size() ? get(index).getAsString() : ""; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(getElementType());
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }
}
