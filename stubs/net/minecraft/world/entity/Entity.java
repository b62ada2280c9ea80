// Stand-in for Minecraft's net.minecraft.world.entity.Entity: type, level, position, UUID and
// scoreboard tags, saved to and loaded from NBT. Data of a kind this stand-in does not model is
// kept as saved, so it round-trips.
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private Level level;
    private double x, y, z;
    private UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean removed;
    private CompoundTag extra = new CompoundTag();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Set<String> getTags() { return tags; }
    /**
     * No limit here; Minecraft refuses a new tag once an entity already has 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean isRemoved() { return removed; }

    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.merge(extra);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
        extra = tag.copy();
        for (String key : new String[] {"id", "Pos", "UUID", "Tags"}) extra.remove(key);
    }

    public boolean save(CompoundTag tag) {
        tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        saveWithoutId(tag);
        // Always true here; Minecraft returns false and writes nothing for passengers, removed
        // entities and types that are not saved.
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        addAdditionalSaveData(tag);
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        tag.putUUID("UUID", uuid);
        ListTag tagList = new ListTag();
        for (String name : tags) tagList.add(StringTag.valueOf(name));
        // Written even when empty here; Minecraft writes Tags only when the entity has some.
        tag.put("Tags", tagList);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        tags.clear();
        for (Tag name : tag.getList("Tags", Tag.TAG_STRING)) tags.add(name.getAsString());
        readAdditionalSaveData(tag);
    }
}
