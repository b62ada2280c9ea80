// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: an entity id with its factory.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display", Display.BlockDisplay::new);
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new);
    /**
     * Pigs are plain Mob instances here, not Minecraft's Pig class.
     */
    public static final EntityType<Mob> PIG = register("pig", Mob::new);
    /**
     * Creating a player throws here; Minecraft's player type creates nothing and gives null.
     */
    public static final EntityType<Entity> PLAYER = register("player", (type, level) -> {
        throw new UnsupportedOperationException("Players join through the server");
    });

    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(BiFunction<EntityType<T>, Level, T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String path, BiFunction<EntityType<T>, Level, T> factory) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(path), new EntityType<>(factory));
    }

    /** The type of an id this stand-in has no class for: a plain entity that keeps its data. */
    public static EntityType<?> plain(ResourceLocation id) {
        return new EntityType<Entity>(Entity::new);
    }

    public T create(Level level) {
        return factory.apply(this, level);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        if (!tag.contains("id")) return Optional.empty();
        Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id"))).create(level);
        entity.load(tag);
        return Optional.of(entity);
    }

    @Override
    public String toString() {
        return "EntityType{" + BuiltInRegistries.ENTITY_TYPE.getKey(this) + "}";
    }
}
