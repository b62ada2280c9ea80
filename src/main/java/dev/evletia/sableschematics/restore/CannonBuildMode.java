/*
 * Decides whether a sable build item stack has ships by reading its ship count, and on a server
 * hydrates the stack to read it again when the first read has no count.
 */
package dev.evletia.sableschematics.restore;

import dev.evletia.sableschematics.item.SableSchematicData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CannonBuildMode {
    private CannonBuildMode() {
    }

    public static boolean hasShips(Level level, ItemStack stack) {
        if (!RestoreMetadata.isSableBuild(stack)) {
            return false;
        }
        CompoundTag sable = SableSchematicData.read(stack);
        // Hydrating needs a ServerLevel, so on a client level a missing count goes straight to the
        // fallback below.
        if (!sable.contains(SableSchematicData.SHIP_COUNT, Tag.TAG_INT) && level instanceof ServerLevel serverLevel) {
            sable = SableSchematicData.read(RestoreMetadata.hydrate(serverLevel, stack));
        }
        // A missing ship count is treated as a build with ships.
        return !sable.contains(SableSchematicData.SHIP_COUNT, Tag.TAG_INT) || sable.getInt(SableSchematicData.SHIP_COUNT) != 0;
    }
}
