// Stand-in for NeoForge's ItemStackHandler: slots of item stacks with a validity rule.
package net.neoforged.neoforge.items;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class ItemStackHandler {
    protected final ItemStack[] stacks;

    public ItemStackHandler(int size) {
        stacks = new ItemStack[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    public int getSlots() { return stacks.length; }
    public ItemStack getStackInSlot(int slot) { return stacks[slot]; }
    public void setStackInSlot(int slot, ItemStack stack) { stacks[slot] = stack; }
    public boolean isItemValid(int slot, ItemStack stack) { return true; }

    /** Puts the stack in the slot when the slot is empty and accepts it; returns what was not inserted. */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty() || !stacks[slot].isEmpty() || !isItemValid(slot, stack)) return stack;
        if (!simulate) stacks[slot] = stack;
        return ItemStack.EMPTY;
    }
}
