// Stand-in for Minecraft's Font: nothing here measures or draws text.
package net.minecraft.client.gui;

public class Font {
}
