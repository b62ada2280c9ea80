// Stand-in for Minecraft's net.minecraft.nbt.LongTag.
package net.minecraft.nbt;

/**
 * valueOf always makes a new tag; the game caches small values.
 */
public final class LongTag extends NumericTag {
    private LongTag(long value) {
        super((byte) Tag.TAG_LONG, value);
    }

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }
}
