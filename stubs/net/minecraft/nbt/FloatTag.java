// Stand-in for Minecraft's net.minecraft.nbt.FloatTag.
package net.minecraft.nbt;

/**
 * valueOf always makes a new tag; the game reuses one tag for zero.
 */
public final class FloatTag extends NumericTag {
    private FloatTag(float value) {
        super((byte) Tag.TAG_FLOAT, value);
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }
}
