/*
 * Carries a capture's output file name, master document, merged build layer and ship count.
 */
package dev.evletia.sableschematics.capture;

import net.minecraft.nbt.CompoundTag;

public record CaptureResult(String fileName, CompoundTag master, CompoundTag buildLayer, int shipCount) {
}
