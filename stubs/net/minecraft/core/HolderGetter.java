// Stand-in for Minecraft's net.minecraft.core.HolderGetter.
package net.minecraft.core;

public interface HolderGetter<T> {
}
