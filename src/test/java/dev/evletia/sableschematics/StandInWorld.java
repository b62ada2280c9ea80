/*
 * Sets up one test world on the server that ServerLifecycleHooks reports: a new ServerLevel and a
 * ServerPlayer named Alex. That player becomes PacketDistributor.serverPlayer, and the Minecraft
 * singleton gets a new ClientLevel, a LocalPlayer with the same profile and no open screen. These
 * client fields and serverPlayer are shared static or singleton state, so each construction
 * replaces whatever an earlier world set. ship() turns a list of placed blocks into a named
 * ServerSubLevel through Sable's assembly helper.
 */
package dev.evletia.sableschematics;

import com.mojang.authlib.GameProfile;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A fresh server level with the player Alex connected from the client, as in single player.
 */
final class StandInWorld {
    /**
     * A fixed UUID gives the player of every constructed world the same identity.
     */
    static final UUID ALEX = UUID.fromString("00000000-0000-0000-0000-0000000000a1");
    final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    final ServerLevel level = new ServerLevel(server);
    final ServerPlayer player = new ServerPlayer(server, level, new GameProfile(ALEX, "Alex"));

    StandInWorld() {
        PacketDistributor.serverPlayer = player;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel();
        minecraft.player = new LocalPlayer(minecraft.level, player.getGameProfile());
        minecraft.setScreen(null);
    }

    /** Builds a ship from blocks standing in the world, the way Sable's assembly does. */
    ServerSubLevel ship(String name, List<BlockPos> blocks) {
        // Each minimum starts at Integer.MAX_VALUE and each maximum at MIN_VALUE, so the first
        // block sets all six. For example, blocks (1,64,0) and (3,66,2) give the box from 1,64,0
        // to 3,66,2.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (BlockPos pos : blocks) {
            box[0] = Math.min(box[0], pos.getX()); box[1] = Math.min(box[1], pos.getY()); box[2] = Math.min(box[2], pos.getZ());
            box[3] = Math.max(box[3], pos.getX()); box[4] = Math.max(box[4], pos.getY()); box[5] = Math.max(box[5], pos.getZ());
        }
        // An empty list throws at getFirst, so at least one block is required.
        ServerSubLevel ship = SubLevelAssemblyHelper.assembleBlocks(level, blocks.getFirst(), blocks, new BoundingBox3i(box[0], box[1], box[2], box[3], box[4], box[5]));
        ship.setName(name);
        return ship;
    }
}
