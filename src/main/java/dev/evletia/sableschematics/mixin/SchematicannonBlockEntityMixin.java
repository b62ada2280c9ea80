/*
 * Turns a Schematicannon print of a Sable build into a visual montage. Flights launch as usual but
 * are flagged visual-only, and on the server they are advanced without placing blocks. Once
 * printing finishes and every flight has settled, PostBuildRestorer restores the real build and
 * the targeted positions are resynced. The injections share three fields: a copy of the printed
 * stack, whose being non-empty marks an active Sable job, the set of target positions, and the
 * pending-restore flag. The expected order is initializePrinter, then the launch calls, then
 * finishedPrinting, and finally tick completes the restore and resets the fields.
 */
package dev.evletia.sableschematics.mixin;

import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity;

import dev.evletia.sableschematics.restore.MontageCleanup;
import dev.evletia.sableschematics.restore.PostBuildRestorer;
import dev.evletia.sableschematics.restore.RestoreMetadata;
import dev.evletia.sableschematics.restore.VisualMontageFlight;
import dev.evletia.sableschematics.restore.VisualMontageTargetSync;
import dev.evletia.sableschematics.restore.VisualOnlyLaunchedItem;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SchematicannonBlockEntity.class)
public abstract class SchematicannonBlockEntityMixin {
    /**
     * Every hook checks whether this is empty and does nothing for non-Sable jobs.
     */
    @Unique
    private ItemStack sable$printedStack = ItemStack.EMPTY;
    /**
     * The linked set drops repeated positions and keeps them in the order they were first
     * launched.
     */
    @Unique
    private final Set<BlockPos> sable$visualTargets = new LinkedHashSet<>();
    /**
     * This is set at the tail of finishedPrinting and cleared once the restore has run in tick.
     */
    @Unique
    private boolean sable$pendingRestore;

    /**
     * Each new print clears the targets left by an earlier job and disarms any pending restore
     * before deciding whether the new stack is a Sable build.
     */
    @Inject(method = "initializePrinter", at = @At("HEAD"))
    private void sable$beginVisualMontage(ItemStack stack, CallbackInfo ci) {
        sable$visualTargets.clear();
        sable$pendingRestore = false;
        if (RestoreMetadata.isSableBuild(stack)) {
            sable$printedStack = stack.copy();
            System.out.println("[Sable Schematics] Visual-only Schematicannon montage started");
        } else {
            sable$printedStack = ItemStack.EMPTY;
        }
    }

    @Inject(method = "launchBlock", at = @At("TAIL"))
    private void sable$markVisualBlock(BlockPos global, ItemStack data, BlockState state, CompoundTag blockEntityData, CallbackInfo ci) {
        if (sable$printedStack.isEmpty()) {
            return;
        }
        if (global != null) {
            // The position is stored as an immutable copy so the set's key cannot change if the
            // caller reuses a mutable position.
            sable$visualTargets.add(global.immutable());
        }
        // This relies on the flight just launched being the last element of flyingBlocks.
        sable$markLastFlightVisualOnly();
    }

    @Inject(method = "launchBelt(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I[Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity$CasingType;)V", at = @At("TAIL"))
    private void sable$markVisualBelt(BlockPos global, BlockState state, int beltLength, BeltBlockEntity.CasingType[] casing, CallbackInfo ci) {
        if (sable$printedStack.isEmpty()) {
            return;
        }
        // Recording the positions a belt of beltLength covers is left to MontageCleanup.
        MontageCleanup.trackBelt(sable$visualTargets, global, state, beltLength);
        sable$markLastFlightVisualOnly();
    }

    /**
     * Entity launches add no target position, and their flight is only flagged.
     */
    @Inject(method = "launchEntity", at = @At("TAIL"))
    private void sable$markVisualEntity(BlockPos global, ItemStack data, Entity renderedEntity, CallbackInfo ci) {
        if (sable$printedStack.isEmpty()) {
            return;
        }
        sable$markLastFlightVisualOnly();
    }

    @Unique
    private void sable$markLastFlightVisualOnly() {
        SchematicannonBlockEntity cannon = (SchematicannonBlockEntity) (Object) this;
        if (cannon.flyingBlocks == null || cannon.flyingBlocks.isEmpty()) {
            return;
        }
        // Only a flight implementing VisualOnlyLaunchedItem can be flagged, and any other flight
        // is left as it is.
        if (cannon.flyingBlocks.get(cannon.flyingBlocks.size() - 1) instanceof VisualOnlyLaunchedItem item) {
            item.sableSchematics$setVisualOnly(true);
        }
    }

    /**
     * On the client this returns without cancelling, so Create's tick still moves the flights
     * there.
     */
    @Inject(method = "tickFlyingBlocks", at = @At("HEAD"), cancellable = true)
    private void sable$preventServerPlacementDuringMontage(CallbackInfo ci) {
        if (sable$printedStack.isEmpty()) {
            return;
        }

        SchematicannonBlockEntity cannon = (SchematicannonBlockEntity) (Object) this;
        Level level = cannon.getLevel();
        if (level != null && !level.isClientSide) {
            // Advance the montage flights on the server without running Create's landing placement.
            VisualMontageFlight.tickWithoutPlacement(cannon.flyingBlocks);
            ci.cancel();
        }
    }

    /**
     * At HEAD the stack is captured from slot 0 whenever it is a Sable build, whatever
     * initializePrinter recorded earlier.
     */
    @Inject(method = "finishedPrinting", at = @At("HEAD"))
    private void sable$rememberPrintedSchematic(CallbackInfo ci) {
        ItemStack stack = ((SchematicannonBlockEntity) (Object) this).inventory.getStackInSlot(0);
        if (RestoreMetadata.isSableBuild(stack)) {
            sable$printedStack = stack.copy();
            System.out.println("[Sable Schematics] Remembered visual-only Sable cannon job");
        }
    }

    /**
     * The restore is only armed here and runs later in tick, because the fake flights may still be
     * in the air.
     */
    @Inject(method = "finishedPrinting", at = @At("TAIL"))
    private void sable$scheduleRestoreAfterPrinting(CallbackInfo ci) {
        if (sable$printedStack.isEmpty()) {
            return;
        }
        sable$pendingRestore = true;
        System.out.println("[Sable Schematics] Visual montage finished; waiting for fake flights to land");
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void sable$restoreWhenVisualsSettled(CallbackInfo ci) {
        // Each tick this keeps waiting until a restore is armed and every flight reports that it
        // has settled.
        if (!sable$pendingRestore || sable$printedStack.isEmpty()) {
            return;
        }

        SchematicannonBlockEntity cannon = (SchematicannonBlockEntity) (Object) this;
        if (!VisualMontageFlight.allSettled(cannon.flyingBlocks)) {
            return;
        }

        // On a client level nothing happens and the flag stays set.
        if (!(cannon.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The flights are cleared before the restore, and sendUpdate is raised so the block entity
        // is flagged for a sync.
        int cleared = VisualMontageFlight.clear(cannon.flyingBlocks);
        cannon.sendUpdate = true;
        System.out.println("[Sable Schematics] Cleared visual-only montage flights=" + cleared);

        // The restore is given the stack that hydrate returns for the remembered copy, not the
        // copy itself.
        ItemStack restoredStack = RestoreMetadata.hydrate(serverLevel, sable$printedStack);
        System.out.println("[Sable Schematics] Visual montage settled; invoking Sable post-build restore");
        PostBuildRestorer.restore(serverLevel, restoredStack);
        // The positions recorded during launches are passed to VisualMontageTargetSync together
        // with the level.
        int resynced = VisualMontageTargetSync.resync(serverLevel, sable$visualTargets);
        System.out.println("[Sable Schematics] Resynced client-only rough montage targets=" + resynced);
        // Resetting all three fields keeps the next tick from restoring again.
        sable$pendingRestore = false;
        sable$visualTargets.clear();
        sable$printedStack = ItemStack.EMPTY;
    }
}
