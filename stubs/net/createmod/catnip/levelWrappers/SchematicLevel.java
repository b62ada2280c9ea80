// Stand-in for catnip's SchematicLevel: the level a schematic preview is built in.
package net.createmod.catnip.levelWrappers;

import net.minecraft.world.level.Level;

public class SchematicLevel extends Level {
    public SchematicLevel() {
        super(true);
    }
}
