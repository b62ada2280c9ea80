// Stand-in for Minecraft's net.minecraft.nbt.ByteTag.
package net.minecraft.nbt;

/**
 * valueOf always makes a new tag; the game hands out cached instances.
 */
public final class ByteTag extends NumericTag {
    private ByteTag(byte value) {
        super((byte) Tag.TAG_BYTE, value);
    }

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }
}
