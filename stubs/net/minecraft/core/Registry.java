// Stand-in for Minecraft's registries: ids to values and back. A registry with a factory makes an
// entry for an id it has not seen (the stand-in game knows every block and entity id by name).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();
    private final Function<ResourceLocation, T> factory;

    public Registry(Function<ResourceLocation, T> factory) {
        this.factory = factory;
    }

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    public synchronized T get(ResourceLocation id) {
        T value = byId.get(id);
        return value != null || factory == null ? value : register(id, factory.apply(id));
    }

    public synchronized ResourceLocation getKey(Object value) {
        return byValue.get(value);
    }

    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public synchronized Map<ResourceLocation, T> entries() {
        return Map.copyOf(byId);
    }
}
