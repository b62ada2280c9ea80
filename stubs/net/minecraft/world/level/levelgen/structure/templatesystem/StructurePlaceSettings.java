// Stand-in for Minecraft's StructurePlaceSettings: mirror, rotation and flags for placing a template.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private boolean knownShape;

    public StructurePlaceSettings setMirror(Mirror mirror) { this.mirror = mirror; return this; }
    public StructurePlaceSettings setRotation(Rotation rotation) { this.rotation = rotation; return this; }
    public StructurePlaceSettings setKnownShape(boolean knownShape) { this.knownShape = knownShape; return this; }
    public Mirror getMirror() { return mirror; }
    public Rotation getRotation() { return rotation; }
    /**
     * Always the origin here; Minecraft's settings also let a pivot be set.
     */
    public BlockPos getRotationPivot() { return BlockPos.ZERO; }
    public boolean getKnownShape() { return knownShape; }
}
