// Stand-in for Sable's companion math BoundingBox3ic: a read-only inclusive integer box.
package dev.ryanhcode.sable.companion.math;

public sealed interface BoundingBox3ic permits BoundingBox3i {
    int minX();
    int minY();
    int minZ();
    int maxX();
    int maxY();
    int maxZ();
}
