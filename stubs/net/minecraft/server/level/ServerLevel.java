// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a level owned by a server, with
// Sable's server sub-level container attached.
package net.minecraft.server.level;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;

import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
        sable$setPlotContainer(new ServerSubLevelContainer(this));
    }

    public MinecraftServer getServer() { return server; }

    /** Entities read back from a saved chunk join the level as loaded from disk. */
    public void addLegacyChunkEntities(Stream<Entity> entities) {
        entities.forEach(entity -> join(entity, true));
    }
    public StructureTemplateManager getStructureManager() { return server.getStructureManager(); }
}
