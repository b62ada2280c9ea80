/*
 * Keeps a copycat half-layer block's wing through Create structure transforms. States entering the
 * three transformable-state conversions are normalized first, and after transform returns, its
 * result and the original state go to HalfLayerWingCompat.restore, whose output replaces the
 * return value.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.compat.HalfLayerWingCompat;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.copycatsplus.copycats.content.copycat.half_layer.CopycatHalfLayerBlock", remap = false)
public abstract class HalfLayerWingTransformMixin {
    /**
     * ordinal 0 with argsOnly picks the first BlockState parameter; require = 1 makes mixin
     * application fail unless at least one of the three methods is modified.
     */
    @ModifyVariable(
            method = {
                    "toTransformableState",
                    "toTransformableStorage",
                    "fromTransformableStorage"
            },
            at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 1)
    private static BlockState sable$normalizeWing(BlockState state) {
        return (BlockState) HalfLayerWingCompat.normalize(state);
    }

    @Inject(method = "transform(Lnet/minecraft/world/level/block/state/BlockState;Lcom/simibubi/create/content/contraptions/StructureTransform;)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("RETURN"), cancellable = true)
    private void sable$preserveWing(BlockState original, @Coerce Object tag, CallbackInfoReturnable<BlockState> cir) {
        // Runs at RETURN, so restore sees both the state before the transform and Create's result;
        // the cast requires the compat helper to hand back a BlockState.
        cir.setReturnValue((BlockState) HalfLayerWingCompat.restore(original, cir.getReturnValue()));
    }
}
