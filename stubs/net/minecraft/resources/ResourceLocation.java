// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: namespace:path ids.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        // Nothing is validated, and ":p" keeps an empty namespace; Minecraft rejects bad
        // characters and reads ":p" as minecraft:p.
        return colon < 0 ? new ResourceLocation("minecraft", id) : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation("minecraft", path); }

    public String getNamespace() { return namespace; }
    @Override public String toString() { return namespace + ":" + path; }
}
