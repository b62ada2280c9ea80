/*
 * Adds a visual-only flag to Create's schematic cannon launched items and saves it in their NBT
 * under a marker key. On the client, a flagged item's update returns false without running
 * Create's body whenever VisualMontageClientVisuals.freezeAtLanding returns true. Unflagged items
 * and server-side updates run as before.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.restore.VisualMontageClientVisuals;
import dev.evletia.sableschematics.restore.VisualOnlyLaunchedItem;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.simibubi.create.content.schematics.cannon.LaunchedItem")
public abstract class LaunchedItemMixin implements VisualOnlyLaunchedItem {
    /**
     * NBT key that carries the flag across save and load.
     */
    @Unique
    private static final String sable$VISUAL_TAG = "SableSchematicsVisualOnly";

    @Unique
    private boolean sable$visualOnly;

    @Override
    public boolean sableSchematics$isVisualOnly() {
        return sable$visualOnly;
    }

    @Override
    public void sableSchematics$setVisualOnly(boolean visualOnly) {
        this.sable$visualOnly = visualOnly;
    }

    @Inject(method = "serializeNBT", at = @At("RETURN"))
    private void sable$writeVisualMarker(HolderLookup.Provider registries,
                                         CallbackInfoReturnable<CompoundTag> cir) {
        // The marker is only written when set; a missing key reads back as false, so unflagged
        // items' NBT is unchanged.
        if (sable$visualOnly && cir.getReturnValue() != null) {
            cir.getReturnValue().putBoolean(sable$VISUAL_TAG, true);
        }
    }

    @Inject(method = "readNBT", at = @At("TAIL"))
    private void sable$readVisualMarker(CompoundTag tag, HolderLookup.Provider registries,
                                        HolderGetter<Block> blockGetter, CallbackInfo ci) {
        // Runs at TAIL, after Create has read the tag; a null tag clears the flag.
        sable$visualOnly = tag != null && tag.getBoolean(sable$VISUAL_TAG);
    }

    @Inject(method = "update", at = @At("HEAD"), cancellable = true)
    private void sable$holdClientRoughVisual(Level world, CallbackInfoReturnable<Boolean> cir) {
        // Server worlds, a null world and unflagged items always fall through to Create's update.
        if (!sable$visualOnly || world == null || !world.isClientSide) return;
        if (VisualMontageClientVisuals.freezeAtLanding(this)) {
            cir.setReturnValue(false);
        }
    }
}
