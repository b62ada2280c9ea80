/*
 * Clears montage placeholders in the level at the very start of PostBuildRestorer.restore, before
 * that method does anything of its own. The stack argument is not consulted.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.restore.VisualMontageFlight;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "dev.evletia.sableschematics.restore.PostBuildRestorer")
public abstract class PostBuildRestorerPlaceholderMixin {
    @Inject(method = "restore", at = @At("HEAD"))
    private static void sable$clearSafeMontagePlaceholders(ServerLevel level, ItemStack stack, CallbackInfo info) {
        VisualMontageFlight.clearPlaceholders(level);
    }
}
