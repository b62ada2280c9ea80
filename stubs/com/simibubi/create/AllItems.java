// Stand-in for Create's AllItems: the schematic item.
package com.simibubi.create;

import com.simibubi.create.content.schematics.SchematicItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class AllItems {
    /**
     * Create exposes an ItemEntry here, not the item.
     */
    public static final SchematicItem SCHEMATIC = BuiltInRegistries.ITEM.register(
        ResourceLocation.fromNamespaceAndPath("create", "schematic"), new SchematicItem(new Item.Properties().stacksTo(1)));

    private AllItems() {}
}
