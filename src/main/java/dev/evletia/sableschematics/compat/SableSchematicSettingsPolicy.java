package dev.evletia.sableschematics.compat;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

/**
 * Placement settings for Sable build files.
 */
public final class SableSchematicSettingsPolicy {
    private SableSchematicSettingsPolicy() {
    }

    /**
     * A Sable build is placed with a known shape; settings for any other file are left alone.
     */
    public static void apply(String schematicFile, StructurePlaceSettings settings) {
        if (settings != null && schematicFile != null && schematicFile.endsWith(".sable_build.nbt")) {
            settings.setKnownShape(true);
        }
    }
}
