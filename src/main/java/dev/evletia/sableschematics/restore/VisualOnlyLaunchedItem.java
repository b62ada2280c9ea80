/*
 * Flag accessors that decide whether a landing item spawns a block display.
 */
package dev.evletia.sableschematics.restore;

public interface VisualOnlyLaunchedItem {
    boolean sableSchematics$isVisualOnly();

    void sableSchematics$setVisualOnly(boolean visualOnly);
}
