/*
 * Rotates integer offsets about the Y axis in quarter turns, optionally negating X first; y is
 * never changed.
 */
package dev.evletia.sableschematics.model;

public record PlacementTransform(int quarterTurns, boolean mirrorX) {

    public PlacementTransform {
        // Normalizes any turn count into 0..3, so -1 becomes 3 and 5 becomes 1.
        quarterTurns = Math.floorMod(quarterTurns, 4);
    }

    public int[] apply(int x, int y, int z) {
        if (mirrorX) {
            x = -x;
        }
        return switch (quarterTurns) {
            case 1 -> new int[]{-z, y, x};
            case 2 -> new int[]{-x, y, -z};
            case 3 -> new int[]{z, y, -x};
            default -> new int[]{x, y, z};
        };
    }
}
