// Stand-in for Create's SchematicannonInventory: slot 0 takes the schematic, the other slots
// take nothing that this host models.
package com.simibubi.create.content.schematics.cannon;

import com.simibubi.create.AllItems;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class SchematicannonInventory extends ItemStackHandler {
    public SchematicannonInventory(SchematicannonBlockEntity blockEntity) {
        super(5);
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return slot == 0 && stack.is(AllItems.SCHEMATIC);
    }
}
