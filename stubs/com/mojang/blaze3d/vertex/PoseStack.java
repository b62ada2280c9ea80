// Stand-in for Mojang's PoseStack: a stack of translations.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /**
     * Keeps only summed translations, where Minecraft's PoseStack holds pose matrices.
     */
    private final Deque<double[]> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new double[3]);
    }

    public void pushPose() { poses.push(poses.peek().clone()); }
    public void popPose() { poses.pop(); }
    public double[] offset() { return poses.peek().clone(); }

    public void translate(double x, double y, double z) {
        double[] top = poses.peek();
        top[0] += x; top[1] += y; top[2] += z;
    }

    public void translate(float x, float y, float z) {
        translate((double) x, (double) y, (double) z);
    }
}
