// Stand-in for Create's SchematicItem: a schematic file named on an item, loaded from the
// player's schematics folder on the client and from the uploaded folder on the server.
package com.simibubi.create.content.schematics;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.foundation.utility.CreatePaths;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SchematicItem extends Item {
    public SchematicItem(Properties properties) {
        super(properties);
    }

    public static void writeSize(Level level, ItemStack blueprint) {
        StructureTemplate template = loadSchematic(level, blueprint);
        blueprint.set(AllDataComponents.SCHEMATIC_BOUNDS, template.getSize());
        blueprint.set(AllDataComponents.SCHEMATIC_HASH, null);
    }

    public static StructurePlaceSettings getSettings(ItemStack blueprint) {
        return getSettings(blueprint, true);
    }

    /**
     * processNBT is ignored here; Create adds its schematic processor when it is true.
     */
    public static StructurePlaceSettings getSettings(ItemStack blueprint, boolean processNBT) {
        StructurePlaceSettings settings = new StructurePlaceSettings();
        settings.setRotation(blueprint.getOrDefault(AllDataComponents.SCHEMATIC_ROTATION, Rotation.NONE));
        settings.setMirror(blueprint.getOrDefault(AllDataComponents.SCHEMATIC_MIRROR, Mirror.NONE));
        return settings;
    }

    public static StructureTemplate loadSchematic(Level level, ItemStack blueprint) {
        StructureTemplate template = new StructureTemplate();
        String owner = blueprint.get(AllDataComponents.SCHEMATIC_OWNER);
        String schematic = blueprint.get(AllDataComponents.SCHEMATIC_FILE);
        if (owner == null || schematic == null || !schematic.endsWith(".nbt")) return template;
        Path dir = level.isClientSide() ? CreatePaths.SCHEMATICS_DIR : CreatePaths.UPLOADED_SCHEMATICS_DIR;
        Path path = (level.isClientSide() ? dir.resolve(schematic) : dir.resolve(owner).resolve(schematic)).normalize();
        if (!path.startsWith(dir)) return template;
        try {
            CompoundTag nbt = NbtIo.readCompressed(path, NbtAccounter.create(0x20000000L));
            // The block lookup is null here, where Create passes the level's block registry
            // lookup.
            template.load(null, nbt);
        } catch (IOException e) {
            System.err.println("[Create] Failed to read schematic " + path + ": " + e);
        }
        return template;
    }
}
