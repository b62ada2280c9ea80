// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the world folder comes from the
// system property minecraft.worldDir (default run/saves/world) so tests can use temporary folders.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final Commands commands = new Commands();
    private ServerLevel overworld;

    public synchronized ServerLevel overworld() {
        // The overworld is created on the first call here; in Minecraft this getter only returns a
        // level the server made at startup.
        if (overworld == null) overworld = new ServerLevel(this);
        return overworld;
    }

    public Commands getCommands() {
        return commands;
    }

    public Path getWorldPath(LevelResource resource) {
        return Path.of(System.getProperty("minecraft.worldDir", "run/saves/world")).toAbsolutePath().resolve(resource.id()).normalize();
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }
}
