// Stand-in for catnip's ServerboundPacketPayload: a payload the server handles for a player.
package net.createmod.catnip.net.base;

import net.minecraft.server.level.ServerPlayer;

public interface ServerboundPacketPayload {
    void handle(ServerPlayer player);
}
