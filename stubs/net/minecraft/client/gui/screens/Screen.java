// Stand-in for Minecraft's Screen: a title, a size, the widgets added in init and a render pass
// that draws the blurred background, then the widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font = new Font();
    public int width;
    public int height;
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        renderables.clear();
        init();
    }

    protected void init() {
    }

    protected <T extends Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    public List<Renderable> renderables() {
        return renderables;
    }

    /** The game's background blurs what lies behind the screen. */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.blur();
    }

    /** As in the game, the background is drawn first, then the widgets. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        renderBackground(graphics, mouseX, mouseY, partialTicks);
        for (Renderable renderable : renderables) renderable.render(graphics, mouseX, mouseY, partialTicks);
    }

    public void removed() {
    }

    public void onClose() {
        Minecraft.getInstance().setScreen(null);
    }
}
