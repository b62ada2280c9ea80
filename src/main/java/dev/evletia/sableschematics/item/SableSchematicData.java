/*
 * Reads and writes a stack's custom-data NBT component, including a restore mode stored by enum
 * name. Each read returns a copy, so edits only take effect after write stores the tag back.
 */
package dev.evletia.sableschematics.item;

import dev.evletia.sableschematics.model.RestoreMode;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class SableSchematicData {
    public static final String MASTER_PATH = "sable_master";
    public static final String RESTORE_MODE = "restore_mode";
    public static final String SHIP_COUNT = "ship_count";

    private SableSchematicData() {
    }

    public static CompoundTag read(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without custom data gets a fresh empty tag, so callers can always edit the
        // result.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    public static void write(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static RestoreMode restoreMode(ItemStack stack) {
        String name = read(stack).getString(RESTORE_MODE);
        // A missing key reads as an empty string, which selects the default mode.
        if (name.isEmpty()) {
            return RestoreMode.LEAVE_STATIONARY;
        }
        try {
            return RestoreMode.valueOf(name);
        } catch (IllegalArgumentException exception) {
            // Default to Leave Stationary if tag is corrupted
            return RestoreMode.LEAVE_STATIONARY;
        }
    }

    public static void setRestoreMode(ItemStack stack, RestoreMode mode) {
        // Read, change, write keeps every other key already stored on the stack.
        CompoundTag tag = read(stack);
        tag.putString(RESTORE_MODE, mode.name());
        write(stack, tag);
    }
}
