/*
 * Turns two rings of 3D wall points into a tube mesh. Vertex i of the in ring is joined to vertex
 * i of the out ring, either in a straight line or along a Hermite curve that follows the axis
 * between the ring centers. The caller fills the profiles, the tension lists and the spline flag
 * through setters. build() then replaces the vertex and triangle lists, which callers read
 * afterwards. The build-parameter fields are only stored and returned; build does not read them.
 */
package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

/**
 * One 3D wall tube between two stations: a mesh joining the in ring to the out ring. It keeps its build parameters
 * so that it can be rebuilt alone.
 */
public class Corridor {

    /**
     * The two rings must list their points in matching order, because build pairs them by index.
     */
    private ProfilePoints inProfile = new ProfilePoints(), outProfile = new ProfilePoints();
    private List<PointWithNormal> listPointswithNormal = new ArrayList<>();
    private List<TriangleIndices> listTriangleIndices = new ArrayList<>();
    /**
     * Only the average tensionCorridor of each list is used, when build computes the tangent scale
     * at that end.
     */
    private List<RadiusVector> tensionIn = new ArrayList<>(), tensionOut = new ArrayList<>();
    private boolean usesSpline, noShow, buildParameterFirstOfNewSection;
    private int ID = -1, fromID = -1, buildParameterStationID = -1, buildParameterToStationID = -1;
    private Point2D buildParameterRelativeToFirstStartPosition;
    private double buildParameterBetaAngleFrom;

    /**
     * With either ring empty, build produces no vertices or triangles.
     */
    public boolean isEmpty() {
        return inProfile.getPoints().isEmpty() || outProfile.getPoints().isEmpty();
    }

    /**
     * Builds vertices, normals and triangles. Without spline the rings are joined straight; with spline the walls
     * leave each ring along the corridor axis (tangent scaled by 1 - tension) through inlineSlices intermediate rings.
     */
    public void build(int inlineSlices) {
        // New lists replace the old ones instead of being cleared, so a list returned earlier
        // keeps the previous mesh.
        listPointswithNormal = new ArrayList<>();
        listTriangleIndices = new ArrayList<>();
        List<Point3D> in = inProfile.getPoints(), out = outProfile.getPoints();
        // If the rings differ in size, points beyond the shorter ring's length are ignored.
        int n = Math.min(in.size(), out.size());
        if (n == 0) {
            return;
        }
        Point3D cIn = center(in, n), cOut = center(out, n), axis = cOut.subtract(cIn);
        // An empty tension list averages to 0, which gives a full tangent of 1. Example: tensions
        // 0.2 and 0.6 average to 0.4, so tIn is 0.6.
        double tIn = 1 - tensionIn.stream().mapToDouble(RadiusVector::getTensionCorridor).average().orElse(0);
        double tOut = 1 - tensionOut.stream().mapToDouble(RadiusVector::getTensionCorridor).average().orElse(0);
        // rings counts the segments along the tube. A straight build has one segment, so two
        // vertex rings, and (rings + 1) * n vertices are made in total.
        int rings = usesSpline ? Math.max(1, inlineSlices) : 1;
        for (int k = 0; k <= rings; k++) {
            double s = k / (double) rings, s2 = s * s, s3 = s2 * s;
            // h00 and h01 weight the in and out rings: with a spline they are the Hermite basis,
            // without one a linear blend. The shift adds the tangent terms (s³-2s²+s)·tIn +
            // (s³-s²)·tOut along the axis, and these are zero at s = 0 and s = 1, so the end rings
            // match the profiles exactly. Example: at s = 0.5, h00 = 0.5 and the shift is
            // axis·0.125·(tIn - tOut), which is zero when the two tensions are equal.
            double h00 = usesSpline ? 2 * s3 - 3 * s2 + 1 : 1 - s, h01 = 1 - h00;
            Point3D shift = usesSpline ? axis.multiply((s3 - 2 * s2 + s) * tIn + (s3 - s2) * tOut) : Point3D.ZERO;
            Point3D c = cIn.multiply(h00).add(cOut.multiply(h01)).add(shift);
            for (int i = 0; i < n; i++) {
                Point3D p = in.get(i).multiply(h00).add(out.get(i).multiply(h01)).add(shift);
                // The normal points from the interpolated center of this ring to the vertex,
                // giving a radial normal.
                listPointswithNormal.add(new PointWithNormal(p, p.subtract(c).normalize()));
            }
        }
        // orient the triangles so that their faces look outward
        Point3D p0 = in.get(0);
        // The first ring edge crossed with the axis is compared with the outward direction from
        // the center to p0. A negative dot product means the a-b-c winding would face inward, so
        // the order is reversed. When n is 1, the edge is zero and no flip happens.
        boolean flip = in.get(1 % n).subtract(p0).crossProduct(axis).dotProduct(p0.subtract(cIn)) < 0;
        for (int k = 0; k < rings; k++) {
            for (int i = 0; i < n; i++) {
                // The vertex of ring k at position i has index k*n + i. b wraps around to close
                // the ring, and c and d are the same two positions on the next ring. Each quad
                // a-b-c-d is split into two triangles.
                int a = k * n + i, b = k * n + (i + 1) % n, c = b + n, d = a + n;
                listTriangleIndices.add(flip ? new TriangleIndices(a, c, b) : new TriangleIndices(a, b, c));
                listTriangleIndices.add(flip ? new TriangleIndices(a, d, c) : new TriangleIndices(a, c, d));
            }
        }
    }

    /**
     * Averages only the first n points. The caller has already checked that n is greater than 0,
     * so the division is defined.
     */
    private static Point3D center(List<Point3D> ring, int n) {
        Point3D sum = Point3D.ZERO;
        for (int i = 0; i < n; i++) {
            sum = sum.add(ring.get(i));
        }
        return sum.multiply(1.0 / n);
    }

    public ProfilePoints getInProfile() { return inProfile; }

    public void setInProfile(ProfilePoints inProfile) { this.inProfile = inProfile; }

    public ProfilePoints getOutProfile() { return outProfile; }

    public void setOutProfile(ProfilePoints outProfile) { this.outProfile = outProfile; }

    public List<PointWithNormal> getListPointswithNormal() { return listPointswithNormal; }

    public void setListPointswithNormal(ArrayList<PointWithNormal> list) { this.listPointswithNormal = list; }

    public List<TriangleIndices> getListTriangleIndices() { return listTriangleIndices; }

    public void setListTriangleIndices(ArrayList<TriangleIndices> list) { this.listTriangleIndices = list; }

    public void setTensionIn(List<RadiusVector> tensionIn) { this.tensionIn = tensionIn; }

    public void setTensionOut(List<RadiusVector> tensionOut) { this.tensionOut = tensionOut; }

    public void setUsesSpline(boolean usesSpline) { this.usesSpline = usesSpline; }

    public boolean getNoShow() { return noShow; }

    public void setNoShow(boolean noShow) { this.noShow = noShow; }

    public int getID() { return ID; }

    public void setID(int ID) { this.ID = ID; }

    public int getFromID() { return fromID; }

    public void setFromID(int fromID) { this.fromID = fromID; }

    public int getBuildParameterStationID() { return buildParameterStationID; }

    public void setBuildParameterStationID(int id) { this.buildParameterStationID = id; }

    public int getBuildParameterToStationID() { return buildParameterToStationID; }

    public void setBuildParameterToStationID(int id) { this.buildParameterToStationID = id; }

    public Point2D getBuildParameterRelativeToFirstStartPosition() { return buildParameterRelativeToFirstStartPosition; }

    public void setBuildParameterRelativeToFirstStartPosition(Point2D p) { this.buildParameterRelativeToFirstStartPosition = p; }

    public double getBuildParameterBetaAngleFrom() { return buildParameterBetaAngleFrom; }

    public void setBuildParameterBetaAngleFrom(double beta) { this.buildParameterBetaAngleFrom = beta; }

    public boolean getBuildParameterFirstOfNewSection() { return buildParameterFirstOfNewSection; }

    public void setBuildParameterFirstOfNewSection(boolean first) { this.buildParameterFirstOfNewSection = first; }
}
