// Stand-in for Create's SchematicPlacePacket: a Creative player's instant placement of the
// deployed schematic at its anchor.
package com.simibubi.create.content.schematics.packet;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.schematics.SchematicItem;

import net.createmod.catnip.net.base.ServerboundPacketPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public record SchematicPlacePacket(ItemStack stack) implements ServerboundPacketPayload {
    @Override
    public void handle(ServerPlayer player) {
        if (player == null || !player.isCreative()) return;
        BlockPos anchor = stack.get(AllDataComponents.SCHEMATIC_ANCHOR);
        if (anchor == null) return;
        ServerLevel level = player.serverLevel();
        // Places the whole template at once; Create prints it block by block through
        // SchematicPrinter.
        SchematicItem.loadSchematic(level, stack).placeInWorld(level, anchor, anchor, SchematicItem.getSettings(stack), level.getRandom(), 2);
    }
}
