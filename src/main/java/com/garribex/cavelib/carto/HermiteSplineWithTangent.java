package com.garribex.cavelib.carto;

import java.util.ArrayList;
import java.util.List;
import javafx.geometry.Point2D;
import javafx.scene.shape.Polyline;

/**
 * The sampled polyline node of a spline: cubic Hermite segments between consecutive grips (out tangent of the
 * first grip, in tangent of the next).
 */
public class HermiteSplineWithTangent extends Polyline {

    private static final int STEPS = 16;

    /** For each sampled point, the index of the grip its segment starts from. */
    private int[] segmentOfPoint = new int[0];

    void setSpline(List<SplineGrip> grips, boolean closed) {
        List<Double> points = new ArrayList<>();
        List<Integer> segments = new ArrayList<>();
        int n = grips.size();
        int last = closed ? n : n - 1;
        for (int i = 0; i < last; i++) {
            SplineGrip g0 = grips.get(i);
            SplineGrip g1 = grips.get((i + 1) % n);
            Point2D p0 = g0.getPosition();
            Point2D p1 = g1.getPosition();
            Point2D m0 = g0.getTangentGrips().getOutTangent();
            Point2D m1 = g1.getTangentGrips().getInTangent();
            for (int s = 0; s < STEPS; s++) {
                double t = (double) s / STEPS;
                double t2 = t * t;
                double t3 = t2 * t;
                Point2D p = p0.multiply(2 * t3 - 3 * t2 + 1).add(m0.multiply(t3 - 2 * t2 + t))
                        .add(p1.multiply(-2 * t3 + 3 * t2)).add(m1.multiply(t3 - t2));
                points.add(p.getX());
                points.add(p.getY());
                segments.add(i);
            }
        }
        if (n > 0) {
            Point2D end = grips.get(closed ? 0 : n - 1).getPosition();
            points.add(end.getX());
            points.add(end.getY());
            segments.add(Math.max(0, last - 1));
        }
        segmentOfPoint = segments.stream().mapToInt(Integer::intValue).toArray();
        getPoints().setAll(points);
    }

    /** Index of the grip that starts the segment nearest to p. */
    public int getInControlPointIndex(Point2D p) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int k = 0; k < segmentOfPoint.length; k++) {
            double d = p.distance(getPoints().get(2 * k), getPoints().get(2 * k + 1));
            if (d < bestDistance) {
                bestDistance = d;
                best = segmentOfPoint[k];
            }
        }
        return best;
    }
}
