// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped item.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Holds no item stack here.
 */
public class ItemEntity extends Entity {
    public ItemEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
