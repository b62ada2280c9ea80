// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer. Its permission level stands in
// for the server's operator list.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    /**
     * Sets the field and returns nothing; Minecraft's setGameMode returns whether the mode changed
     * and tells the client.
     */
    public void setGameMode(GameType type) { gameMode = type; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
}
