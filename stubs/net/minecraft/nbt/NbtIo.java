// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: the real binary NBT format, gzip for the
// compressed calls, each read held to its NbtAccounter budget.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(input))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            writeCompressed(tag, output);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        write(tag, data);
        data.close();
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        output.writeByte(Tag.TAG_COMPOUND);
        output.writeUTF("");
        tag.write(output);
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        if (input.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        input.readUTF();
        return (CompoundTag) readPayload(input, Tag.TAG_COMPOUND, accounter, 0);
    }

    private static Tag readPayload(DataInput input, int type, NbtAccounter accounter, int depth) throws IOException {
        // Over-deep input fails with an IOException here; Minecraft's NbtAccounter raises its
        // NbtAccounterException instead.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        // Charges a flat 16 bytes per tag, plus two per string or key character and the array
        // widths; Minecraft's charge varies by tag type, so quotas trip at other sizes here.
        accounter.accountBytes(16);
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING: {
                String value = input.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_BYTE_ARRAY: {
                byte[] value = new byte[length(input, accounter, 1)];
                input.readFully(value);
                return new ByteArrayTag(value);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] value = new int[length(input, accounter, 4)];
                for (int i = 0; i < value.length; i++) value[i] = input.readInt();
                return new IntArrayTag(value);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] value = new long[length(input, accounter, 8)];
                for (int i = 0; i < value.length; i++) value[i] = input.readLong();
                return new LongArrayTag(value);
            }
            case Tag.TAG_LIST: {
                int elementType = input.readByte();
                int size = length(input, accounter, 4);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(input, elementType, accounter, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (int child = input.readByte(); child != Tag.TAG_END; child = input.readByte()) {
                    String key = input.readUTF();
                    accounter.accountBytes(2L * key.length());
                    compound.put(key, readPayload(input, child, accounter, depth + 1));
                }
                return compound;
            }
            default: throw new IOException("Invalid tag id: " + type);
        }
    }

    private static int length(DataInput input, NbtAccounter accounter, int elementBytes) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative NBT array length");
        accounter.accountBytes((long) length * elementBytes);
        return length;
    }
}
