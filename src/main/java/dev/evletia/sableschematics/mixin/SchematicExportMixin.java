/*
 * After Create saves a schematic on the client, sends the server a capture request with the same
 * name and corners, so each export with a non-null result also starts a Sable capture. A null
 * result, a server-side or null level, or a missing corner sends nothing. A null or blank name is
 * sent as "schematic".
 */
package dev.evletia.sableschematics.mixin;

import com.simibubi.create.content.schematics.SchematicExport;

import dev.evletia.sableschematics.network.CaptureRequestPayload;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SchematicExport.class)
public abstract class SchematicExportMixin {
    @Inject(method = "saveSchematic", at = @At("RETURN"))
    private static void sable$autoCapture(Path folder, String name, boolean fancy, Level level,
                                          BlockPos first, BlockPos second,
                                          CallbackInfoReturnable<Object> cir) {
        if (cir.getReturnValue() != null && level != null && level.isClientSide() && first != null && second != null) {
            String captureName = name == null || name.isBlank() ? "schematic" : name;
            System.out.println("[Sable Schematics] Create export captured: " + captureName + " first=" + first + " second=" + second);
            PacketDistributor.sendToServer(new CaptureRequestPayload(captureName, first, second, true, true));
        }
    }
}
