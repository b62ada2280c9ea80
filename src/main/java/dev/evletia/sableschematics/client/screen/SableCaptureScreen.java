/*
 * Client screen that lets the player name a capture, switch two options (structures and ships) on
 * or off, and send a capture request for two stored corner positions to the server. init builds
 * the widgets from the constructor's values. The toggle buttons flip boolean flags that save reads
 * later. save checks its input, sends the payload, clears the corners held by Create's
 * schematic-and-quill handler, and closes the screen. render draws the title and the inclusive
 * size of the box.
 */
package dev.evletia.sableschematics.client.screen;

import com.simibubi.create.CreateClient;

import dev.evletia.sableschematics.network.CaptureRequestPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SableCaptureScreen extends Screen {
    private final BlockPos first;
    private final BlockPos second;
    private final String initialName;
    private EditBox name;
    private Button structuresButton;
    private Button shipsButton;
    /**
     * Both options start enabled, and save refuses to send when both are off.
     */
    private boolean saveStructures = true;
    private boolean saveShips = true;

    public SableCaptureScreen(String schematicName, BlockPos first, BlockPos second) {
        super(Component.translatable("screen.sable_schematics.capture"));
        // A null or blank name falls back to "schematic", so the edit box never opens empty.
        this.initialName = schematicName == null || schematicName.isBlank() ? "schematic" : schematicName;
        this.first = first;
        this.second = second;
    }

    @Override
    protected void init() {
        int x = this.width / 2;
        int y = this.height / 2 - 55;
        this.name = new EditBox(this.font, x - 100, y, 200, 20, Component.empty());
        // The limit is set before setValue, so a longer initial name is cut to 48 characters when
        // it is put into the box.
        this.name.setMaxLength(48);
        this.name.setValue(this.initialName);
        addRenderableWidget(this.name);

        this.structuresButton = addRenderableWidget(Button.builder(structuresLabel(), button -> {
            // The label is built from the flag when it is called, so flipping the flag first keeps
            // the [X] or [ ] prefix in step with the state.
            saveStructures = !saveStructures;
            button.setMessage(structuresLabel());
        }).bounds(x - 100, y + 30, 200, 20).build());

        this.shipsButton = addRenderableWidget(Button.builder(shipsLabel(), button -> {
            saveShips = !saveShips;
            button.setMessage(shipsLabel());
        }).bounds(x - 100, y + 55, 200, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.sable_schematics.save"), button -> save())
            .bounds(x - 100, y + 90, 96, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
            .bounds(x + 4, y + 90, 96, 20).build());
    }

    /**
     * Builds the label fresh on each call: a checked option reads "[X] " plus the translated text.
     */
    private Component structuresLabel() {
        return Component.literal(saveStructures ? "[X] " : "[ ] ")
            .append(Component.translatable("screen.sable_schematics.save_structures"));
    }

    private Component shipsLabel() {
        return Component.literal(saveShips ? "[X] " : "[ ] ")
            .append(Component.translatable("screen.sable_schematics.save_ships"));
    }

    private void save() {
        // At least one option must be on and both corners must be set. Otherwise nothing is sent
        // and the screen stays open.
        if (!saveStructures && !saveShips) {
            System.out.println("[Sable Schematics] Capture save blocked: invalid selection/options");
            return;
        }
        if (first == null || second == null) {
            System.out.println("[Sable Schematics] Capture save blocked: invalid selection/options");
            return;
        }
        System.out.println("[Sable Schematics] Sending capture request name=" + name.getValue()
            + " structures=" + saveStructures + " ships=" + saveShips
            + " first=" + first + " second=" + second);
        // The payload carries the box's current text, not initialName, so any edits the player
        // made are what the server receives.
        PacketDistributor.sendToServer(new CaptureRequestPayload(
            name.getValue(), first, second, saveStructures, saveShips));
        var handler = CreateClient.SCHEMATIC_AND_QUILL_HANDLER;
        // The stored selection is cleared only after a request is sent, so a blocked save leaves
        // both corners in place.
        handler.firstPos = null;
        handler.secondPos = null;
        onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        super.render(graphics, mouseX, mouseY, partialTicks);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 80, 0xFFFFFF);

        if (first != null && second != null) {
            // Corners are inclusive, so each side is the absolute difference plus one. Corners at
            // x=2 and x=5 give 4, and identical corners give 1 x 1 x 1.
            int dx = Math.abs(second.getX() - first.getX()) + 1;
            int dy = Math.abs(second.getY() - first.getY()) + 1;
            int dz = Math.abs(second.getZ() - first.getZ()) + 1;
            graphics.drawCenteredString(this.font, dx + " x " + dy + " x " + dz, this.width / 2, this.height / 2 + 70, 0xA0A0A0);
        }
    }
}
