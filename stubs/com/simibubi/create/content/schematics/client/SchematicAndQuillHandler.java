// Stand-in for Create's SchematicAndQuillHandler: the two corners a player picked with the
// Schematic and Quill, and saving that selection as a schematic file.
package com.simibubi.create.content.schematics.client;

import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.foundation.utility.CreatePaths;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class SchematicAndQuillHandler {
    public BlockPos firstPos;
    public BlockPos secondPos;

    public void saveSchematic(String string, boolean convertImmediately) {
        Minecraft mc = Minecraft.getInstance();
        if (firstPos != null && secondPos != null) {
            var result = SchematicExport.saveSchematic(CreatePaths.SCHEMATICS_DIR, string, false, mc.level, firstPos, secondPos);
            if (mc.player != null) mc.player.displayClientMessage(Component.literal(result == null ? "Failed to save schematic" : "Saved schematic " + result.fileName()), true);
        }
        discard();
    }

    public void discard() {
        firstPos = null;
        secondPos = null;
    }
}
