/*
 * Registers the mod's one item under the "sable_schematics" namespace through a NeoForge deferred
 * register, so SABLE_SCHEMATIC resolves only once ITEMS is attached to the mod event bus.
 */
package dev.evletia.sableschematics.item;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("sable_schematics");

    public static final DeferredItem<Item> SABLE_SCHEMATIC = ITEMS.register(
            "sable_schematic",
            () -> new SableSchematicItem(new Item.Properties().stacksTo(1)));

    private ModItems() {
    }
}
