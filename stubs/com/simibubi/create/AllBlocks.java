// Stand-in for Create's AllBlocks: Create's blocks, registered when the host loads Create.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.belt.BeltBlock;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class AllBlocks {
    public static final BeltBlock BELT = Block.register("create:belt", new BeltBlock(ResourceLocation.parse("create:belt")));
    public static final Block SCHEMATICANNON = Block.register("create:schematicannon", new Block(ResourceLocation.parse("create:schematicannon")));

    private AllBlocks() {}
}
