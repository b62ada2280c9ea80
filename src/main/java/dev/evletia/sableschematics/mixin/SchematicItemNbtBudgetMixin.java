/*
 * Replaces the NBT size budget that Create's loadSchematic uses, letting SableNbtBudget pick the
 * limit for each item stack.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.storage.SableNbtBudget;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(targets = "com.simibubi.create.content.schematics.SchematicItem", remap = false)
public abstract class SchematicItemNbtBudgetMixin {
    /**
     * The matched constant is 16·1024·1024·32 = 536870912. With require and allow both set to 1,
     * mixin fails unless exactly one occurrence matches. The original value reaches forItem as
     * defaultBudget.
     */
    @ModifyConstant(
        method = "loadSchematic(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplate;",
        constant = @Constant(longValue = 16 * 1024 * 1024 * 32L),
        require = 1,
        allow = 1
    )
    private static long sable$largeSchematicBudget(long defaultBudget, Level level, ItemStack stack) {
        return SableNbtBudget.forItem(stack, defaultBudget);
    }
}
