// Stand-in for NeoForge's PacketDistributor: a payload is encoded with its registered codec,
// decoded again and handed to the handler registered for its type on the other side. One client
// talks to one integrated server, as in single player: serverPlayer is the server's player of
// this client, and the client's player receives what the server sends.
package net.neoforged.neoforge.network;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    public static ServerPlayer serverPlayer;

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        deliver(PayloadRegistrar.TO_SERVER, payload, serverPlayer);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(PayloadRegistrar.TO_CLIENT, payload, Minecraft.getInstance().player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<?, PayloadRegistrar.Registration<?>> handlers, T payload, Player receiver) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) handlers.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("No handler registered for payload " + payload.type().id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, payload);
        T decoded = ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).decode(buffer);
        registration.handler().handle(decoded, () -> receiver);
    }
}
