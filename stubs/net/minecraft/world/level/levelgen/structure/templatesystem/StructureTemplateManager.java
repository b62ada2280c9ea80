// Stand-in for Minecraft's StructureTemplateManager: reads structure templates from NBT.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.nbt.CompoundTag;

public class StructureTemplateManager {
    public StructureTemplate readStructure(CompoundTag tag) {
        StructureTemplate template = new StructureTemplate();
        template.load(null, tag);
        return template;
    }
}
