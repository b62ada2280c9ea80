/*
 * Takes over Create's schematic-and-quill save on the client. When both corners are set, the
 * normal save is cancelled and a Sable capture screen opens with the name and corners instead.
 * With an incomplete selection, Create's original save runs unchanged.
 */
package dev.evletia.sableschematics.mixin;

import com.simibubi.create.content.schematics.client.SchematicAndQuillHandler;

import dev.evletia.sableschematics.client.screen.SableCaptureScreen;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SchematicAndQuillHandler.class)
public abstract class SchematicAndQuillHandlerSaveMixin {
    @Shadow public BlockPos firstPos;
    @Shadow public BlockPos secondPos;

    @Inject(method = "saveSchematic", at = @At("HEAD"), cancellable = true)
    private void sable$interceptSaveSchematic(String name, boolean convertImmediately, CallbackInfo ci) {
        // Copies the fields into locals, so the deferred task uses the corners as they were at
        // save time even if the handler's fields change afterwards.
        BlockPos first = firstPos;
        BlockPos second = secondPos;
        if (first == null || second == null) {
            System.err.println("[Sable Schematics] Quill save interception skipped because selection is incomplete");
            return;
        }

        // A null or blank name such as "  " falls back to "schematic".
        String resolvedName = name == null || name.isBlank() ? "schematic" : name;
        System.out.println("[Sable Schematics] Intercepted SchematicAndQuillHandler.saveSchematic name=" + resolvedName
                + " convertImmediately=" + convertImmediately + " first=" + first + " second=" + second);
        ci.cancel();
        Minecraft mc = Minecraft.getInstance();
        // runAsync followed by mc.execute queues the screen change on the client thread after this
        // call returns, instead of setting the screen from inside the save handler.
        CompletableFuture.runAsync(() -> mc.execute(() -> {
            System.out.println("[Sable Schematics] Opening deferred Save Sable Schematic screen name=" + resolvedName);
            mc.setScreen(new SableCaptureScreen(resolvedName, first, second));
        }));
    }
}
