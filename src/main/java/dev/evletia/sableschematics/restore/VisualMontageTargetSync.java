package dev.evletia.sableschematics.restore;

import java.util.Set;

/**
 * Montage target resync; currently a no-op that always reports zero targets.
 */
public final class VisualMontageTargetSync {
    private VisualMontageTargetSync() {}

    /**
     * Neither argument is read, so null is accepted for both.
     */
    public static int resync(Object sourceLevel, Set<?> visualOnlyTargets) {
        return 0;
    }
}
