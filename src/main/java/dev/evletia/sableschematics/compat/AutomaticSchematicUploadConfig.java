/*
 * Just before the server starts, forces Create's server schematic setting maxSchematicPacketSize
 * to 32767. It logs the change, and skips both the write and the log when the value already equals
 * 32767.
 */
package dev.evletia.sableschematics.compat;

import com.simibubi.create.infrastructure.config.AllConfigs;

import net.createmod.catnip.config.ConfigBase;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

@EventBusSubscriber(modid = "sable_schematics")
public final class AutomaticSchematicUploadConfig {
    private AutomaticSchematicUploadConfig() {
    }

    @SubscribeEvent
    public static void onServerAboutToStart(final ServerAboutToStartEvent event) {
        final ConfigBase.ConfigInt maxSchematicPacketSize = AllConfigs.server().schematics.maxSchematicPacketSize;
        // Skipping an unchanged value avoids a redundant config write and a log line on every
        // start.
        if (maxSchematicPacketSize.get().intValue() == 32767) {
            return;
        }
        maxSchematicPacketSize.set(32767);
        System.out.println("[Sable Schematics] Schematic table upload packet size set to 32767 bytes");
    }
}
