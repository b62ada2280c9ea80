/*
 * Runs a capture request on the server. It sanitizes the name, captures the selected region,
 * writes the master file and the build layer, then streams the build file to the client in slices.
 * Finally it replaces the player's main-hand item with a schematic item that points at the build
 * file. Any exception is logged and reported to the player, and the item is replaced only after
 * every earlier step has succeeded.
 */
package dev.evletia.sableschematics.network;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.foundation.utility.CreatePaths;

import dev.evletia.sableschematics.capture.CaptureResult;
import dev.evletia.sableschematics.capture.RegionCaptureService;
import dev.evletia.sableschematics.item.ModItems;
import dev.evletia.sableschematics.item.SableSchematicData;
import dev.evletia.sableschematics.model.CaptureOptions;
import dev.evletia.sableschematics.model.RestoreMode;
import dev.evletia.sableschematics.restore.RestoreMetadata;
import dev.evletia.sableschematics.storage.SchematicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side capture orchestration.
 * <p>
 * The client provides only the selection and options. This coordinator captures and
 * writes the files on the server before replacing the held item.
 */
public final class CaptureCoordinator {
    /**
     * Slice size for streaming the build file; it must stay below the 1 MiB per-slice limit that
     * BuildChunkPayload decoding enforces.
     */
    private static final int CHUNK_SIZE = 256 * 1024;

    private CaptureCoordinator() {
    }

    public static void capture(ServerPlayer player, CaptureRequestPayload request) {
        System.out.println("[Sable Schematics] Server capture start player=" + player.getGameProfile().getName() + " name=" + request.name() + " structures=" + request.saveStructures() + " ships=" + request.saveShips());
        try {
            // Every later file name is built from safeName, never from the raw request name.
            String safeName = SchematicFiles.sanitizeName(request.name());
            // CaptureOptions throws if both layers are off; the exception lands in the catch below
            // and is shown to the player.
            CaptureResult result = new RegionCaptureService().capture(
                player.serverLevel(),
                safeName,
                request.first(),
                request.second(),
                new CaptureOptions(request.saveStructures(), request.saveShips())
            );
            // The master file and the build layer use distinct file names.
            String masterFileName = safeName + ".sable.nbt";
            // The master file is stored under the player's UUID, and the item metadata below
            // records the same UUID-prefixed path.
            SchematicFiles.writeAtomic(player.getServer(), player.getUUID(), masterFileName, result.master());
            String buildFileName = safeName + ".sable_build.nbt";
            String owner = player.getGameProfile().getName();
            RestoreMetadata.stamp(player, masterFileName, result);
            // Server-side copy of the build layer.
            SchematicFiles.writeBuildCache(player.getServer(), owner, buildFileName, result.buildLayer());
            // Build layer seen by Create's stock placement/rendering code
            Path dir = CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve(owner).normalize();
            Files.createDirectories(dir);
            Path built = dir.resolve(buildFileName).normalize();
            // Guards against a build file name that normalizes to a path outside the owner's
            // folder.
            if (!built.startsWith(dir)) throw new IOException("Invalid build path");
            NbtIo.writeCompressed(result.buildLayer(), built);
            // Stream the written build file to the client.
            sendBuildFile(player, buildFileName, Files.readAllBytes(built));
            ItemStack stack = new ItemStack(ModItems.SABLE_SCHEMATIC.get());
            // These fields describe an undeployed schematic: the owner name and build file name, a
            // zero anchor, and no rotation or mirror.
            stack.set(AllDataComponents.SCHEMATIC_DEPLOYED, false);
            stack.set(AllDataComponents.SCHEMATIC_OWNER, owner);
            stack.set(AllDataComponents.SCHEMATIC_FILE, buildFileName);
            stack.set(AllDataComponents.SCHEMATIC_ANCHOR, BlockPos.ZERO);
            stack.set(AllDataComponents.SCHEMATIC_ROTATION, Rotation.NONE);
            stack.set(AllDataComponents.SCHEMATIC_MIRROR, Mirror.NONE);
            CompoundTag metadata = new CompoundTag();
            // The restore metadata points at the master file by UUID path, while the Create fields
            // above point at the build file by owner name.
            metadata.putString(SableSchematicData.MASTER_PATH, player.getUUID() + "/" + masterFileName);
            // The restore mode is always full reassembly here, since the request carries no mode.
            metadata.putString(SableSchematicData.RESTORE_MODE, RestoreMode.RESTORE_AND_REASSEMBLE.name());
            metadata.putInt(SableSchematicData.SHIP_COUNT, result.shipCount());
            SableSchematicData.write(stack, metadata);
            SchematicItem.writeSize(player.serverLevel(), stack);
            // Overwrites whatever the main hand held.
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            System.out.println("[Sable Schematics] Server capture complete buildFile=" + buildFileName + " ships=" + result.shipCount() + " owner=" + owner);
            player.displayClientMessage(Component.translatable("message.sable_schematics.saved", safeName), false);
        } catch (Exception exception) {
            System.err.println("[Sable Schematics] Server capture failed: " + exception);
            exception.printStackTrace();
            // A true second argument shows the failure as an action-bar message, whereas success
            // goes to chat.
            player.displayClientMessage(Component.translatable("message.sable_schematics.failed", exception.getMessage()), true);
        }
    }

    private static void sendBuildFile(ServerPlayer player, String fileName, byte[] bytes) {
        // All chunks of one file share a transfer id so the receiver can assemble them.
        UUID transferId = UUID.randomUUID();
        // Ceiling division with a minimum of one, so an empty file still sends a single empty
        // slice. For example, 600000 bytes gives (600000+262143)/262144 = 3 slices.
        int total = Math.max(1, (bytes.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
        for (int i = 0; i < total; i++) {
            int start = i * CHUNK_SIZE;
            // The last slice is clipped to the end of the file: with 600000 bytes, slice 2 covers
            // 524288..600000, which is 75712 bytes.
            byte[] chunk = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + CHUNK_SIZE));
            PacketDistributor.sendToPlayer(player, new BuildChunkPayload(transferId, fileName, i, total, chunk));
        }
    }
}
