// Stand-in for Create's SchematicHandler: picks the held schematic whose hologram is shown.
package com.simibubi.create.content.schematics.client;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SchematicHandler {
    private ItemStack activeSchematicItem;
    private int activeHotbarSlot;
    private boolean active;

    /**
     * Only tracks the held schematic; Create's tick also loads it when it changes and drives
     * renderers and tools.
     */
    public void tick() {
        Player player = Minecraft.getInstance().player;
        ItemStack stack = player == null ? null : findBlueprintInHand(player);
        active = stack != null;
        if (!active) activeSchematicItem = null;
    }

    public boolean isActive() {
        return active;
    }

    public ItemStack getActiveSchematicItem() {
        return activeSchematicItem;
    }

    private ItemStack findBlueprintInHand(Player player) {
        ItemStack stack = player.getMainHandItem();
        if (!stack.is(AllItems.SCHEMATIC) || !stack.has(AllDataComponents.SCHEMATIC_FILE)) return null;
        activeSchematicItem = stack;
        activeHotbarSlot = player.getInventory().selected;
        return stack;
    }
}
