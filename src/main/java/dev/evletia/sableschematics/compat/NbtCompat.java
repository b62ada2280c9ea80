package dev.evletia.sableschematics.compat;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Helpers for Minecraft's NBT API.
 */
public final class NbtCompat {
    private NbtCompat() {
    }

    /**
     * Appends an NBT tag to the end of a ListTag.
     *
     * @return the result of {@code addTag}
     */
    public static boolean add(ListTag list, Tag element) {
        // Inserting at index size() appends. The boolean from addTag is passed through unchanged.
        return list.addTag(list.size(), element);
    }
}
