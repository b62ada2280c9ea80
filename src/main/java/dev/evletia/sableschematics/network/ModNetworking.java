/*
 * Registers both custom payloads under protocol version "1". Capture requests travel from client
 * to server and start a server-side capture. Build-file slices travel from server to client and
 * are reassembled by the receiver.
 */
package dev.evletia.sableschematics.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetworking {
    private ModNetworking() {
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        // The cast relies on play-to-server handlers always receiving a server player.
        registrar.playToServer(
            CaptureRequestPayload.TYPE,
            CaptureRequestPayload.STREAM_CODEC,
            (payload, context) -> CaptureCoordinator.capture((ServerPlayer) context.player(), payload)
        );
        registrar.playToClient(BuildChunkPayload.TYPE, BuildChunkPayload.STREAM_CODEC, (payload, context) -> BuildFileReceiver.accept(payload));
    }
}
