/*
 * A spline is a list of SplineGrips plus a closed flag. While it is drawn by hand, mouse points
 * gather in buildPoints and createNode gives a Polyline. buildOriginalSpline simplifies those
 * points into grips with Catmull-Rom tangents, and the node then becomes a
 * HermiteSplineWithTangent. merge splices a newly drawn spline into the splines whose grips it
 * starts or ends on. Each grip keeps a back-reference to its spline, which the copy, setGrips and
 * buildNodes reset, since grips can move between splines.
 */
package com.garribex.cavelib.carto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Shape;
import javax.xml.bind.annotation.XmlElement;

/**
 * A spline drawn through grips (Hermite segments); open or closed. While drawn by hand it is a plain polyline of
 * the mouse points, which buildOriginalSpline turns into grips.
 */
public class SplineElement extends Element {

    /**
     * Written as repeated splineGrip elements. The transient buildPoints list is never saved.
     */
    @XmlElement(name = "splineGrip")
    private List<SplineGrip> splineGrips = new ArrayList<>();
    private boolean closed;

    private transient List<Point> buildPoints = new ArrayList<>();

    public SplineElement() {
        this(ElementType.SPLINE);
    }

    protected SplineElement(ElementType type) {
        super(type);
    }

    public SplineElement(SplineElement other) {
        this();
        copyFrom(other);
    }

    protected void copyFrom(SplineElement other) {
        copyBase(other);
        closed = other.closed;
        // Each grip is copied with its own Point and this spline as parent, so editing the copy
        // leaves the original alone.
        other.splineGrips.forEach(g -> splineGrips.add(new SplineGrip(g, this)));
    }

    public List<SplineGrip> getSplineGrips() {
        return splineGrips;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public void addBuildPoint(Point point) {
        buildPoints.add(point);
    }

    /** Turns the drawn points into grips: the path is simplified (Douglas-Peucker) and given Catmull-Rom tangents. */
    public void buildOriginalSpline() {
        // The total drawn length sets the simplifying tolerance at length / 200: a 400-unit stroke
        // drops points lying within 2 units of the simplified path.
        List<Point2D> points = buildPoints.stream().map(Point::getPosition).collect(Collectors.toList());
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += points.get(i).distance(points.get(i - 1));
        }
        // simplify only ever adds the far end of each segment, so the first point is added here.
        // With no points there are no grips at all.
        List<Point2D> kept = new ArrayList<>(points.subList(0, Math.min(1, points.size())));
        if (points.size() > 1) {
            simplify(points, 0, points.size() - 1, length / 200, kept);
        }
        splineGrips.clear();
        kept.forEach(p -> splineGrips.add(new SplineGrip(new Point(p), this)));
        for (int i = 0; i < splineGrips.size(); i++) {
            buildCatmullRomDerivative(i);
        }
        // Cleared once the grips exist; from then on createNode builds the Hermite node instead of
        // the Polyline.
        buildPoints.clear();
    }

    /**
     * Recursive Douglas-Peucker over points a to b. Each inner point's distance to the segment is
     * measured with t clamped to [0,1], so points beyond the ends are measured to the nearer end,
     * and a zero-length segment uses pa. Recursing left half first keeps kept in path order, and
     * the split point is added once, as the end of the left half.
     */
    private static void simplify(List<Point2D> points, int a, int b, double epsilon, List<Point2D> kept) {
        Point2D pa = points.get(a);
        Point2D ab = points.get(b).subtract(pa);
        double l2 = ab.dotProduct(ab);
        int farthest = -1;
        // Starting at epsilon means only points strictly farther than the tolerance cause a split.
        double max = epsilon;
        for (int i = a + 1; i < b; i++) {
            Point2D ap = points.get(i).subtract(pa);
            double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ap.dotProduct(ab) / l2));
            // For (0,0),(5,1),(10,0): ab = (10,0), t = 0.5, and the distance from (5,1) to (5,0)
            // is 1. A tolerance of 0.5 keeps all three points; a tolerance of 2 keeps only the
            // ends.
            double d = ap.distance(ab.multiply(t));
            if (d > max) {
                max = d;
                farthest = i;
            }
        }
        if (farthest < 0) {
            kept.add(points.get(b));
        } else {
            simplify(points, a, farthest, epsilon, kept);
            simplify(points, farthest, b, epsilon, kept);
        }
    }

    /** Catmull-Rom tangent of a grip from its neighbours (one-sided at the ends of an open spline). */
    public void buildCatmullRomDerivative(int gripIndex) {
        int n = splineGrips.size();
        // A single grip has no neighbour to take a tangent from.
        if (n < 2) {
            return;
        }
        boolean first = gripIndex == 0 && !closed;
        boolean last = gripIndex == n - 1 && !closed;
        Point2D previous = splineGrips.get(first ? gripIndex : (gripIndex - 1 + n) % n).getPosition();
        Point2D next = splineGrips.get(last ? gripIndex : (gripIndex + 1) % n).getPosition();
        // Inner grips get half the span between their neighbours. The ends of an open spline use
        // the one-sided difference at full size. For open grips (0,0),(2,0),(4,2) this gives
        // (2,0), (2,1) and (2,2). A closed spline wraps round to its opposite end.
        Point2D tangent = next.subtract(previous).multiply(first || last ? 1.0 : 0.5);
        // The same tangent on both sides keeps the curve smooth through the grip.
        splineGrips.get(gripIndex).getTangentGrips().setInTangent(tangent);
        splineGrips.get(gripIndex).getTangentGrips().setOutTangent(tangent);
    }

    boolean isEnd(SplineGrip grip) {
        // Compares by identity. A closed spline has no ends.
        return !closed && (splineGrips.get(0) == grip || splineGrips.get(splineGrips.size() - 1) == grip);
    }

    /** The grips in reverse order, each with its tangents turned round. */
    static List<SplineGrip> reversed(List<SplineGrip> grips) {
        // Only the list is new. The grip objects are the same, so their tangents are changed in
        // place: in and out swap and are negated, because the direction of travel is reversed.
        List<SplineGrip> result = new ArrayList<>(grips);
        Collections.reverse(result);
        result.forEach(g -> {
            Point2D in = g.getTangentGrips().getInTangent();
            g.getTangentGrips().setInTangent(g.getTangentGrips().getOutTangent().multiply(-1));
            g.getTangentGrips().setOutTangent(in.multiply(-1));
        });
        return result;
    }

    private void setGrips(List<SplineGrip> grips) {
        // The grips are re-parented, since they may come from another spline or from the drawn
        // one.
        splineGrips = new ArrayList<>(grips);
        splineGrips.forEach(g -> g.setParent(this));
    }

    /**
     * Merges a drawn spline that starts on grip {@code in} and/or ends on grip {@code out}: both on one spline
     * redraws the part between them (or closes it when they are its two ends); an end grip extends its spline,
     * and a drawn path joining the ends of two splines makes them one (the second is left empty).
     *
     * @return the splines changed, empty when nothing was merged
     */
    public static List<SplineElement> merge(SplineElement drawn, SplineGrip in, SplineGrip out) {
        SplineElement a = in == null ? null : (SplineElement) in.getParent();
        SplineElement b = out == null ? null : (SplineElement) out.getParent();
        List<SplineGrip> d = drawn.splineGrips;
        // The first and last drawn grips stand for in and out, so only middle is kept. Fewer than
        // two drawn grips leave nothing to merge.
        if (d.size() < 2) {
            return List.of();
        }
        List<SplineGrip> middle = new ArrayList<>(d.subList(1, d.size() - 1));
        if (a != null && a == b) {
            int i = a.splineGrips.indexOf(in);
            int j = a.splineGrips.indexOf(out);
            // Starting and ending on the same grip merges nothing.
            if (i == j) {
                return List.of();
            }
            List<SplineGrip> grips = new ArrayList<>(a.splineGrips);
            if (a.isEnd(in) && a.isEnd(out)) {
                // The grips are ordered so that in is last. The drawn middle then runs from in
                // back to out, which is now first, and the spline closes.
                grips = i == 0 ? reversed(grips) : grips;
                grips.addAll(middle);
                a.closed = true;
            } else {
                if (i > j) {
                    // When the path is drawn against the spline's order, middle is reversed to
                    // follow it. For grips 0 to 5 with in = 4 and out = 1, grips 2 and 3 are
                    // removed and the reversed middle goes in at index 2.
                    middle = reversed(middle);
                }
                grips.subList(Math.min(i, j) + 1, Math.max(i, j)).clear();
                grips.addAll(Math.min(i, j) + 1, middle);
            }
            a.setGrips(grips);
            return List.of(a);
        }
        // Reached when in and out are on different splines or on none.
        List<SplineGrip> result = new ArrayList<>(d);
        List<SplineElement> changed = new ArrayList<>();
        SplineElement target = null;
        if (a != null && a.isEnd(in)) {
            result.remove(0);
            // The drawn start is dropped and a's grips go in front, ordered so that in comes last.
            // A one-grip spline is not reversed, which would only turn its tangents round.
            result.addAll(0, a.splineGrips.get(0) == in && a.splineGrips.size() > 1 ? reversed(a.splineGrips) : a.splineGrips);
            target = a;
        }
        if (b != null && b.isEnd(out)) {
            result.remove(result.size() - 1);
            // The drawn end is dropped and b's grips are appended, ordered so that out comes
            // first.
            result.addAll(b.splineGrips.get(0) == out ? b.splineGrips : reversed(b.splineGrips));
            if (target == null) {
                target = b;
            } else {
                // When both ends join, a takes the whole result and b is emptied but still
                // returned as changed.
                b.splineGrips.clear();
                changed.add(b);
            }
        }
        // A path touching no spline end extends nothing.
        if (target == null) {
            return List.of();
        }
        target.setGrips(result);
        // The spline that received the grips always comes first in the returned list.
        changed.add(0, target);
        return changed;
    }

    @Override
    public Collection<Integer> getIDs() {
        List<Integer> ids = new ArrayList<>();
        ids.add(getID());
        // The spline's own ID comes first, then one ID per grip.
        splineGrips.forEach(g -> ids.add(g.getID()));
        return ids;
    }

    @Override
    protected List<Point> getPoints() {
        // These are the grip positions only. The tangents are vectors and are handled in
        // changeFromSelectionRectangle.
        return splineGrips.stream().flatMap(g -> g.getPoints().stream()).collect(Collectors.toList());
    }

    @Override
    public void changeFromSelectionRectangle(QuadReference oldRef, QuadReference newRef) {
        super.changeFromSelectionRectangle(oldRef, newRef);
        // Tangents are directions, so they are scaled but not moved. A frame whose width goes from
        // 10 to 20 at the same height turns (3,1) into (6,1).
        double sx = oldRef.scaleX(newRef);
        double sy = oldRef.scaleY(newRef);
        splineGrips.forEach(g -> {
            Point2D in = g.getTangentGrips().getInTangent();
            Point2D out = g.getTangentGrips().getOutTangent();
            g.getTangentGrips().setInTangent(new Point2D(in.getX() * sx, in.getY() * sy));
            g.getTangentGrips().setOutTangent(new Point2D(out.getX() * sx, out.getY() * sy));
        });
    }

    /** Whether the grips get their own nodes (not for linked surfaces). */
    protected boolean hasGripNodes() {
        return true;
    }

    @Override
    public List<Node> buildNodes(double displayScale, boolean relativeSize, double pageFactor) {
        super.buildNodes(displayScale, relativeSize, pageFactor);
        if (hasGripNodes()) {
            splineGrips.forEach(g -> {
                // Reset first, because SplineGrip.buildNodes reads this spline's grip list and
                // closed flag.
                g.setParent(this);
                nodes.addAll(g.buildNodes(displayScale, relativeSize, pageFactor));
            });
        }
        return nodes;
    }

    @Override
    protected Node createNode() {
        // The node type follows the state: a Polyline of the mouse points while drawing, and a
        // Hermite curve once grips exist.
        return splineGrips.isEmpty() ? new Polyline() : new HermiteSplineWithTangent();
    }

    @Override
    protected void updateNode(Node node) {
        // The Polyline takes the build points as a flat list of x, y pairs.
        if (node instanceof HermiteSplineWithTangent) {
            ((HermiteSplineWithTangent) node).setSpline(splineGrips, closed);
        } else {
            ((Polyline) node).getPoints().setAll(buildPoints.stream()
                    .flatMap(p -> List.of(p.getPositionX(), p.getPositionY()).stream()).collect(Collectors.toList()));
        }
        paint((Shape) node, getStyle());
        // An open spline is drawn unfilled, whatever fill its style has.
        if (!closed) {
            ((Shape) node).setFill(Color.TRANSPARENT);
        }
    }

    @Override
    protected Shape hitShape() {
        Shape shape = super.hitShape();
        // A null fill keeps the area enclosed by an open curve from taking mouse hits; only the
        // stroke does.
        if (!closed) {
            shape.setFill(null);
        }
        return shape;
    }
}
