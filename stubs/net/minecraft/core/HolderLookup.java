// Stand-in for Minecraft's net.minecraft.core.HolderLookup.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface Provider {
    }
}
