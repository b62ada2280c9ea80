// Stand-in for catnip's AbstractSimiScreen.
package net.createmod.catnip.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractSimiScreen extends Screen {
    protected AbstractSimiScreen(Component title) {
        super(title);
    }
}
