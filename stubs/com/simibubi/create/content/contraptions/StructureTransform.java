// Stand-in for Create's StructureTransform: the rotation and mirror applied to a contraption or
// schematic.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructureTransform {
    public final Rotation rotation;
    public final Mirror mirror;

    public StructureTransform(Rotation rotation, Mirror mirror) {
        this.rotation = rotation;
        this.mirror = mirror;
    }
}
