// Stand-in for Minecraft's GuiGraphics: records the text drawn on screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    public final List<String> drawnText = new ArrayList<>();

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawnText.add(text.getString());
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawnText.add(text);
    }
}
