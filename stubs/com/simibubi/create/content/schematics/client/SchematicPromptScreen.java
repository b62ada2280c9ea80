// Stand-in for Create's SchematicPromptScreen: asks for the name of the schematic being saved.
package com.simibubi.create.content.schematics.client;

import com.simibubi.create.CreateClient;
import com.simibubi.create.foundation.gui.widget.IconButton;

import net.createmod.catnip.gui.AbstractSimiScreen;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class SchematicPromptScreen extends AbstractSimiScreen {
    private EditBox nameField;
    private IconButton confirm;

    public SchematicPromptScreen() {
        super(Component.literal("Schematic title"));
    }

    @Override
    protected void init() {
        nameField = new EditBox(font, width / 2 - 70, height / 2 - 10, 140, 20, Component.empty());
        nameField.setValue("My Schematic");
        addRenderableWidget(nameField);
        // The only button, so convertImmediately is always false; Create's screen also offers
        // abort and convert buttons.
        confirm = new IconButton(width / 2 + 80, height / 2 - 10).withCallback(() -> confirm(false));
        addRenderableWidget(confirm);
    }

    private void confirm(boolean convertImmediately) {
        CreateClient.SCHEMATIC_AND_QUILL_HANDLER.saveSchematic(nameField.getValue(), convertImmediately);
        onClose();
    }
}
