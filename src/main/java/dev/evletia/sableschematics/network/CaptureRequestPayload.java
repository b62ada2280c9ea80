/*
 * Client-to-server message carrying a capture's name, two corner positions and the two layer
 * flags. Encoding and decoding use the same field order: the name first, then both positions, then
 * the structure flag and the ship flag.
 */
package dev.evletia.sableschematics.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CaptureRequestPayload(
    String name,
    BlockPos first,
    BlockPos second,
    boolean saveStructures,
    boolean saveShips
) implements CustomPacketPayload {

    public static final Type<CaptureRequestPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("sable_schematics", "capture_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CaptureRequestPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public void encode(RegistryFriendlyByteBuf buffer, CaptureRequestPayload payload) {
                encodePayload(buffer, payload);
            }

            @Override
            public CaptureRequestPayload decode(RegistryFriendlyByteBuf buffer) {
                return decodePayload(buffer);
            }
        };

    private static void encodePayload(RegistryFriendlyByteBuf buffer, CaptureRequestPayload payload) {
        // The name is limited to 64 characters on both sides, and the server still sanitizes it
        // before use.
        buffer.writeUtf(payload.name, 64);
        // Positions go through the vanilla BlockPos codec rather than as raw ints.
        BlockPos.STREAM_CODEC.encode(buffer, payload.first);
        BlockPos.STREAM_CODEC.encode(buffer, payload.second);
        buffer.writeBoolean(payload.saveStructures);
        buffer.writeBoolean(payload.saveShips);
    }

    private static CaptureRequestPayload decodePayload(RegistryFriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, which matches the write order; reordering them
        // would swap the corners or the flags.
        return new CaptureRequestPayload(
            buffer.readUtf(64),
            BlockPos.STREAM_CODEC.decode(buffer),
            BlockPos.STREAM_CODEC.decode(buffer),
            buffer.readBoolean(),
            buffer.readBoolean()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
