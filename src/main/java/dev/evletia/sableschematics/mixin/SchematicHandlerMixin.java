/*
 * Lets Create's schematic handler accept a Sable schematic in the main hand as the active
 * blueprint when it carries a schematic file component. The mixin sets the handler's active item
 * and slot itself and returns the stack, which skips Create's own lookup. Any other item falls
 * through to the original method.
 */
package dev.evletia.sableschematics.mixin;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.schematics.client.SchematicHandler;

import dev.evletia.sableschematics.item.ModItems;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SchematicHandler.class)
public abstract class SchematicHandlerMixin {
    @Shadow private ItemStack activeSchematicItem;
    @Shadow private int activeHotbarSlot;

    @Inject(method = "findBlueprintInHand", at = @At("HEAD"), cancellable = true)
    private void sable$acceptSableSchematic(Player player, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack held = player.getMainHandItem();
        if (held.is(ModItems.SABLE_SCHEMATIC.get()) && held.has(AllDataComponents.SCHEMATIC_FILE)) {
            activeSchematicItem = held;
            // The selected slot is recorded because the stack came from the main hand.
            activeHotbarSlot = player.getInventory().selected;
            cir.setReturnValue(held);
        }
    }
}
