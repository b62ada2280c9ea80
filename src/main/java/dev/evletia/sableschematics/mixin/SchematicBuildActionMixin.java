/*
 * Intercepts Create's schematic place packet on the server. If RestoreMetadata.isSableBuild
 * reports that the packet's stack is a Sable build, Create's handling is cancelled and
 * HandSchematicBuild.build runs instead. The stack field and the metadata check are both reached
 * by reflection, so a renamed target fails only at runtime.
 */
package dev.evletia.sableschematics.mixin;

import dev.evletia.sableschematics.restore.HandSchematicBuild;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.simibubi.create.content.schematics.packet.SchematicPlacePacket", remap = false)
public abstract class SchematicBuildActionMixin {
    @Inject(method = "handle(Lnet/minecraft/server/level/ServerPlayer;)V", at = @At("HEAD"), cancellable = true)
    private void sable$buildAssembled(ServerPlayer player, CallbackInfo info) throws ReflectiveOperationException {
        Object stack = HandSchematicBuild.call(this, "stack");
        Class<?> metadataClass = Class.forName("dev.evletia.sableschematics.restore.RestoreMetadata");
        // Any result other than Boolean.TRUE, including null, leaves Create's handler to run.
        if (!Boolean.TRUE.equals(HandSchematicBuild.call(metadataClass, "isSableBuild", stack))) return;

        info.cancel();
        // With a null player the packet is still cancelled, and nothing is built.
        if (player != null) HandSchematicBuild.build(player, stack);
    }
}
