/*
 * Network message carrying one slice of a build file. The slice is tagged with a transfer id, file
 * name, slice index and slice count so the receiver can rebuild the file. The codec writes the
 * fields in a fixed order that decoding must mirror.
 */
package dev.evletia.sableschematics.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BuildChunkPayload(UUID transferId, String fileName, int index, int total, byte[] bytes)
        implements CustomPacketPayload {
    public static final Type<BuildChunkPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("sable_schematics", "build_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuildChunkPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override public void encode(RegistryFriendlyByteBuf buf, BuildChunkPayload p) { encodePayload(buf, p); }
        @Override public BuildChunkPayload decode(RegistryFriendlyByteBuf buf) { return decodePayload(buf); }
    };

    private static void encodePayload(RegistryFriendlyByteBuf buf, BuildChunkPayload payload) {
        // The field order here must match decodePayload exactly, and the name is capped at 96
        // characters on both sides.
        buf.writeUUID(payload.transferId); buf.writeUtf(payload.fileName, 96); buf.writeVarInt(payload.index); buf.writeVarInt(payload.total); buf.writeByteArray(payload.bytes);
    }
    private static BuildChunkPayload decodePayload(RegistryFriendlyByteBuf buf) {
        // Decoding refuses byte arrays over 1 MiB, which is above the 256 KiB slices the sender
        // produces.
        return new BuildChunkPayload(buf.readUUID(), buf.readUtf(96), buf.readVarInt(), buf.readVarInt(), buf.readByteArray(1024 * 1024));
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
