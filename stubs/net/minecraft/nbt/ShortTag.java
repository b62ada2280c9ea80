// Stand-in for Minecraft's net.minecraft.nbt.ShortTag.
package net.minecraft.nbt;

/**
 * valueOf always makes a new tag; the game caches small values.
 */
public final class ShortTag extends NumericTag {
    private ShortTag(short value) {
        super((byte) Tag.TAG_SHORT, value);
    }

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }
}
