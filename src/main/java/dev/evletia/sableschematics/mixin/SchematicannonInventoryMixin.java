/*
 * Makes the Schematicannon's slot 0 accept the mod's Sable schematic item as well as anything
 * Create's own check allows.
 */
package dev.evletia.sableschematics.mixin;

import com.simibubi.create.content.schematics.cannon.SchematicannonInventory;

import dev.evletia.sableschematics.item.ModItems;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SchematicannonInventory.class)
public abstract class SchematicannonInventoryMixin {
    @Inject(method = "isItemValid", at = @At("HEAD"), cancellable = true)
    private void sable$acceptSableSchematic(int slot, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Returning true at HEAD skips Create's check for this case. Other slots and other items
        // fall through to Create unchanged.
        if (slot == 0 && stack.is(ModItems.SABLE_SCHEMATIC.get())) {
            cir.setReturnValue(true);
        }
    }
}
