// Stand-in for Sable's companion math Pose3d: where a sub-level stands in the world. A plot point p
// maps to position + orientation * ((p - rotationPoint) * scale).
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class Pose3d {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1, 1, 1);

    public Vector3d position() { return position; }
    public Quaterniond orientation() { return orientation; }
    public Vector3d rotationPoint() { return rotationPoint; }
    public Vector3d scale() { return scale; }

    public Vector3d transformPosition(Vector3d point) {
        return orientation.transform(point.sub(rotationPoint).mul(scale)).add(position);
    }

    public void set(Pose3d other) {
        position.set(other.position);
        orientation.set(other.orientation);
        rotationPoint.set(other.rotationPoint);
        scale.set(other.scale);
    }
}
