/*
 * Mod entry point that the loader builds with the mod event bus; it registers the item registry
 * there and adds ModNetworking::register as a listener.
 */
package dev.evletia.sableschematics;

import dev.evletia.sableschematics.item.ModItems;
import dev.evletia.sableschematics.network.ModNetworking;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(SableSchematics.MOD_ID)
public final class SableSchematics {
    public static final String MOD_ID = "sable_schematics";

    public SableSchematics(IEventBus modBus) {
        ModItems.ITEMS.register(modBus);
        modBus.addListener(ModNetworking::register);
    }
}
