// Stand-in for Minecraft's net.minecraft.world.item.Items: the items the tests name.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only air and paper exist here.
 */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item PAPER = register("paper");

    private Items() {}

    private static Item register(String path) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), new Item(new Item.Properties()));
    }
}
