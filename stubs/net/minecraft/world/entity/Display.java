// Stand-in for Minecraft's net.minecraft.world.entity.Display and its block display.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static class BlockDisplay extends Display {
        private BlockState blockState = Blocks.AIR.defaultBlockState();

        public BlockDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public BlockState getBlockState() { return blockState; }
        /**
         * Not written to saved NBT here, unlike Minecraft's block display.
         */
        public void setBlockState(BlockState state) { this.blockState = state; }
    }
}
