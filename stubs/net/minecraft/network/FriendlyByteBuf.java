// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a growable byte buffer with the
// wire encodings the mod's codecs use (VarInt lengths, UTF-8 strings, UUIDs as two longs).
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class FriendlyByteBuf {
    private byte[] bytes = new byte[64];
    private int writerIndex;
    private int readerIndex;

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == bytes.length) bytes = Arrays.copyOf(bytes, bytes.length * 2);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("No bytes left to read");
        return bytes[readerIndex++];
    }

    public FriendlyByteBuf writeBytes(byte[] values) { for (byte value : values) writeByte(value); return this; }
    /**
     * Returns a byte array; Minecraft's readBytes(int) returns a ByteBuf.
     */
    public byte[] readBytes(int length) { byte[] out = new byte[length]; for (int i = 0; i < length; i++) out[i] = readByte(); return out; }
    public FriendlyByteBuf writeBoolean(boolean value) { return writeByte(value ? 1 : 0); }
    public boolean readBoolean() { return readByte() != 0; }
    public FriendlyByteBuf writeLong(long value) { for (int shift = 56; shift >= 0; shift -= 8) writeByte((int) (value >> shift)); return this; }
    public long readLong() { long value = 0; for (int i = 0; i < 8; i++) value = value << 8 | readByte() & 0xFF; return value; }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) { writeByte(value & 0x7F | 0x80); value >>>= 7; }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte next = readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeUUID(UUID uuid) { return writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits()); }
    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new RuntimeException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        return writeVarInt(encoded.length).writeBytes(encoded);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        // Size failures here, in writeUtf and in readByteArray are plain RuntimeExceptions, where
        // Minecraft throws Netty's DecoderException or EncoderException.
        if (length > maxLength * 3 || length < 0) throw new RuntimeException("The received encoded string buffer length is invalid: " + length);
        String value = new String(readBytes(length), StandardCharsets.UTF_8);
        if (value.length() > maxLength) throw new RuntimeException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
        return value;
    }

    public FriendlyByteBuf writeByteArray(byte[] values) { return writeVarInt(values.length).writeBytes(values); }

    public byte[] readByteArray(int maxLength) {
        int length = readVarInt();
        if (length > maxLength || length < 0) throw new RuntimeException("ByteArray with size " + length + " is bigger than allowed " + maxLength);
        return readBytes(length);
    }
}
