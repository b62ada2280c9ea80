/*
 * Forwards assembled-ship registration to PhotomancySidecarBridge, reordering the arguments to
 * origin, ship, level.
 */
package dev.evletia.sableschematics.compat;

public final class DirectPhotomancyRegisterCompat {
    private DirectPhotomancyRegisterCompat() {
    }

    public static void registerAssembled(final Object ship, final Object level, final Object origin) {
        PhotomancySidecarBridge.registerAssembled(origin, ship, level);
    }
}
