/*
 * Holds which capture layers to save, and refuses construction when structures and ships are both
 * off.
 */
package dev.evletia.sableschematics.model;

public record CaptureOptions(boolean saveStructures, boolean saveShips) {
    public CaptureOptions {
        if (!saveStructures && !saveShips) {
            throw new IllegalArgumentException("At least one capture layer must be enabled");
        }
    }
}
