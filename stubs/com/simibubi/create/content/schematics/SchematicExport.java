// Stand-in for Create's SchematicExport: saves the region between two corners as a schematic file.
package com.simibubi.create.content.schematics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class SchematicExport {
    private SchematicExport() {}

    public record SchematicExportResult(Path file, Path dir, String fileName, boolean overwritten, BlockPos origin, BlockPos bounds) {}

    public static SchematicExportResult saveSchematic(Path dir, String fileName, boolean overwrite, Level level, BlockPos first, BlockPos second) {
        BlockPos origin = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        BlockPos bounds = new BlockPos(Math.abs(first.getX() - second.getX()) + 1, Math.abs(first.getY() - second.getY()) + 1, Math.abs(first.getZ() - second.getZ()) + 1);
        StructureTemplate structure = new StructureTemplate();
        structure.fillFromWorld(level, origin, bounds, true, Blocks.AIR);
        CompoundTag data = structure.save(new CompoundTag());
        String name = fileName.isEmpty() ? "Schematic" : fileName;
        if (!name.endsWith(".nbt")) name += ".nbt";
        Path file = dir.resolve(name).toAbsolutePath();
        try {
            Files.createDirectories(dir);
            // Without overwrite an existing file gives null here, where Create picks the first
            // free file name.
            if (!overwrite && Files.exists(file)) return null;
            boolean overwritten = Files.deleteIfExists(file);
            NbtIo.writeCompressed(data, file);
            return new SchematicExportResult(file, dir, name, overwritten, origin, bounds);
        } catch (IOException e) {
            return null;
        }
    }
}
