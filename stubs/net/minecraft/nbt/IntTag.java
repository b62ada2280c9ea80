// Stand-in for Minecraft's net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

/**
 * valueOf always makes a new tag; the game caches small values.
 */
public final class IntTag extends NumericTag {
    private IntTag(int value) {
        super((byte) Tag.TAG_INT, value);
    }

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }
}
