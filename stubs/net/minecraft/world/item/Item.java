// Stand-in for Minecraft's net.minecraft.world.item.Item.
package net.minecraft.world.item;

public class Item {
    public Item(Properties properties) {
    }

    /** Stack sizes are not modelled here. */
    public static class Properties {
        public Properties stacksTo(int size) {
            return this;
        }
    }
}
