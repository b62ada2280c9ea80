// Stand-in for Minecraft's GuiGraphics: one frame's drawing. It records the text drawn on screen and,
// as the game does, refuses a second background blur in the same frame.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public final List<String> drawnText = new ArrayList<>();
    private boolean blurred;

    public void blur() {
        if (blurred) throw new IllegalStateException("Can only blur once per frame");
        blurred = true;
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawnText.add(text.getString());
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawnText.add(text);
    }
}
