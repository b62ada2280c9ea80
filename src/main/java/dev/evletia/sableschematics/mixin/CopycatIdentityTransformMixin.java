/*
 * Injects at the head of a multi-state copycat block's mirror and rotate methods and
 * short-circuits both when the transform is NONE, handing back the incoming state unchanged. Any
 * other mirror or rotation falls through to the block's own code. @Pseudo lets the mixin be
 * skipped when the target class is not present, and remap=false keeps the target names as written.
 */
package dev.evletia.sableschematics.mixin;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlock", remap = false)
public abstract class CopycatIdentityTransformMixin {
    @Inject(method = "mirror(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/Mirror;)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"), cancellable = true)
    private void sable$identityMirror(BlockState state, Mirror mirror, CallbackInfoReturnable<BlockState> cir) {
        // Mirror(NONE) is fundamentally an identity operator.
        if (mirror == Mirror.NONE) {
            // Setting a return value on this cancellable callback ends the call, so the block's
            // own mirror code never runs for NONE.
            cir.setReturnValue(state);
        }
    }

    @Inject(method = "rotate(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/Rotation;)Lnet/minecraft/world/level/block/state/BlockState;", at = @At("HEAD"), cancellable = true)
    private void sable$identityRotation(BlockState state, Rotation rotation, CallbackInfoReturnable<BlockState> cir) {
        // Rotation(NONE) is fundamentally an identity operator.
        if (rotation == Rotation.NONE) {
            // Rotations other than NONE still reach the block's implementation.
            cir.setReturnValue(state);
        }
    }
}
