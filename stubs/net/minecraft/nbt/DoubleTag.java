// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag.
package net.minecraft.nbt;

/**
 * valueOf always makes a new tag; the game reuses one tag for zero.
 */
public final class DoubleTag extends NumericTag {
    private DoubleTag(double value) {
        super((byte) Tag.TAG_DOUBLE, value);
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }
}
