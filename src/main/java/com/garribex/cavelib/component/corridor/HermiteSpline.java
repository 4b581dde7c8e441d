/*
 * Samples a smooth curve through the given points. First it computes a Kochanek-Bartels tangent at
 * each point from its neighbours, the bias and that point's tension. Then it evaluates the cubic
 * Hermite form on each segment at parameter steps about interval apart. All the work happens in
 * the constructor, and getPoints2D returns the result.
 */
package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

/**
 * Kochanek-Bartels (Hermite) spline through points, with a tension per point (0 = Catmull-Rom, 1 = straight)
 * and a global bias, sampled about every {@code interval} along each segment.
 */
public class HermiteSpline {

    private final List<Point2D> points2D = new ArrayList<>();

    public HermiteSpline(Point2D[] points, double bias, double[] tension, boolean closed, boolean withEndPoint, double interval) {
        int n = points.length;
        // With zero or one point there is no segment, so the points are copied unchanged.
        if (n < 2) {
            points2D.addAll(List.of(points));
            return;
        }
        Point2D[] tangents = new Point2D[n];
        for (int i = 0; i < n; i++) {
            // On an open curve, the end points use themselves as their missing neighbour, so their
            // tangents are one-sided.
            Point2D prev = points[closed ? (i + n - 1) % n : Math.max(i - 1, 0)];
            Point2D next = points[closed ? (i + 1) % n : Math.min(i + 1, n - 1)];
            Point2D in = points[i].subtract(prev).multiply(1 + bias);
            Point2D out = next.subtract(points[i]).multiply(1 - bias);
            // The tangent is ((1+bias)(p-prev) + (1-bias)(next-p))·(1-tension)/2. The tension
            // array needs n entries, and a tension of 1 gives a zero tangent.
            tangents[i] = in.add(out).multiply((1 - tension[i]) / 2);
        }
        int segments = closed ? n : n - 1;
        for (int i = 0; i < segments; i++) {
            Point2D p0 = points[i], p1 = points[(i + 1) % n], m0 = tangents[i], m1 = tangents[(i + 1) % n];
            // Example: a segment of length 2.5 with interval 1 takes 3 steps, at t = 0, 1/3 and
            // 2/3. An interval of 0 or less gives only the segment's start point.
            int steps = interval > 0 ? Math.max(1, (int) Math.ceil(p0.distance(p1) / interval)) : 1;
            // t never reaches 1, so a segment's end is not emitted and points shared between
            // segments are not duplicated. On a closed curve, the last segment ends at point 0,
            // which is already the first sample.
            for (int k = 0; k < steps; k++) {
                double t = k / (double) steps, t2 = t * t, t3 = t2 * t;
                points2D.add(p0.multiply(2 * t3 - 3 * t2 + 1).add(m0.multiply(t3 - 2 * t2 + t))
                        .add(p1.multiply(-2 * t3 + 3 * t2)).add(m1.multiply(t3 - t2)));
            }
        }
        // Adds the final point, which the segment loop never emits for an open curve.
        if (!closed && withEndPoint) {
            points2D.add(points[n - 1]);
        }
    }

    public List<Point2D> getPoints2D() {
        return points2D;
    }
}
