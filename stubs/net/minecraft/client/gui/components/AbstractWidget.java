// Stand-in for Minecraft's AbstractWidget: a widget with bounds and a message.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable {
    private int x, y, width, height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    /**
     * Draws nothing in this stub, unlike Minecraft, which draws a visible widget through
     * renderWidget.
     */
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {}
}
