/*
 * Sends Create's schematic-naming prompt to the Sable capture screen. A Save button is added in
 * init, and confirm is cancelled. Both paths open SableCaptureScreen with the typed name and the
 * two corners held by Create's schematic-and-quill handler.
 */
package dev.evletia.sableschematics.mixin;

import com.simibubi.create.CreateClient;
import com.simibubi.create.content.schematics.client.SchematicAndQuillHandler;
import com.simibubi.create.content.schematics.client.SchematicPromptScreen;

import dev.evletia.sableschematics.client.screen.SableCaptureScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SchematicPromptScreen.class)
public abstract class SchematicPromptScreenMixin extends Screen {
    /**
     * This is the prompt's own name text box, read when the capture screen opens.
     */
    @Shadow
    private EditBox nameField;

    protected SchematicPromptScreenMixin(Component title) {
        super(title);
    }

    /**
     * The hook runs at TAIL, so the screen's width and height are already set and Create's widgets
     * already exist.
     */
    @Inject(method = "init()V", at = @At("TAIL"))
    private void sable$addSaveButton(CallbackInfo ci) {
        SchematicPromptScreen screen = (SchematicPromptScreen) (Object) this;
        // The button is 140 wide, so starting 70 left of the centre centres it horizontally. It
        // sits 42 pixels below the vertical centre.
        int left = screen.width / 2 - 70;
        int top = screen.height / 2 + 42;

        addRenderableWidget(Button.builder(Component.translatable("screen.sable_schematics.save"), button -> {
            sable$openCapture();
        }).bounds(left, top, 140, 20).build());
    }

    /**
     * Because the hook cancels at HEAD, Create's confirm body never runs, whether
     * convertImmediately is true or false.
     */
    @Inject(method = "confirm(Z)V", at = @At("HEAD"), cancellable = true)
    private void sable$interceptConfirm(boolean convertImmediately, CallbackInfo ci) {
        // Replace Create's confirm flow with the Sable capture screen.
        System.out.println("[Sable Schematics] Intercepted Create schematic confirm; convertImmediately=" + convertImmediately);
        sable$openCapture();
        ci.cancel();
    }

    private void sable$openCapture() {
        SchematicAndQuillHandler handler = CreateClient.SCHEMATIC_AND_QUILL_HANDLER;
        // When the field is null the name "schematic" is used.
        String name = nameField == null ? "schematic" : nameField.getValue();
        System.out.println("[Sable Schematics] Opening capture screen name=" + name + " first=" + handler.firstPos + " second=" + handler.secondPos);
        // The corners are passed exactly as the handler holds them at this moment.
        Minecraft.getInstance().setScreen(new SableCaptureScreen(name, handler.firstPos, handler.secondPos));
    }
}
