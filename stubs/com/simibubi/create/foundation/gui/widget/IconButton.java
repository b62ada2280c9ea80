// Stand-in for Create's IconButton: a button that runs its callback when pressed.
package com.simibubi.create.foundation.gui.widget;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class IconButton extends AbstractWidget {
    private Runnable callback = () -> {};

    public IconButton(int x, int y) {
        super(x, y, 18, 18, Component.empty());
    }

    public IconButton withCallback(Runnable callback) {
        this.callback = callback;
        return this;
    }

    public void onPress() {
        callback.run();
    }
}
