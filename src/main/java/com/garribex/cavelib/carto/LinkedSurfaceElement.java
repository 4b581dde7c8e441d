package com.garribex.cavelib.carto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import javafx.geometry.Point2D;

/**
 * A filled closed surface whose outline runs through the spline grips listed (by id) in its link list, following
 * a spline between two consecutive linked grips of that spline and going straight between different splines.
 */
public class LinkedSurfaceElement extends SplineElement {

    private ArrayList<Integer> linkIDList = new ArrayList<>();
    private transient List<LinkPoint> linkPoints = new ArrayList<>();

    public LinkedSurfaceElement() {
        super(ElementType.TEMPO);
        setClosed(true);
    }

    public LinkedSurfaceElement(LinkedSurfaceElement other) {
        this();
        copyFrom(other);
        linkIDList.addAll(other.linkIDList);
    }

    public ArrayList<Integer> getLinkIDList() {
        return linkIDList;
    }

    public List<LinkPoint> getLinkPoints() {
        return linkPoints;
    }

    /** Rebuilds the outline grips (copies) and the link points from the current grips of the splines. */
    public void buildSplineGrips(List<SplineElement> allSplines) {
        Map<Integer, SplineGrip> byId = new HashMap<>();
        allSplines.stream().filter(s -> !(s instanceof LinkedSurfaceElement))
                .forEach(s -> s.getSplineGrips().forEach(g -> byId.put(g.getID(), g)));
        List<Integer> ids = linkIDList;
        if (ids.size() > 1 && ids.get(0).equals(ids.get(ids.size() - 1))) {
            ids = ids.subList(0, ids.size() - 1);
        }
        List<SplineGrip> linked = ids.stream().map(byId::get).filter(Objects::nonNull).collect(Collectors.toList());
        List<SplineGrip> outline = new ArrayList<>();
        linkPoints = new ArrayList<>();
        int m = linked.size();
        for (int k = 0; k < m; k++) {
            SplineGrip a = linked.get(k);
            SplineGrip b = linked.get((k + 1) % m);
            int dirIn = direction(linked.get((k - 1 + m) % m), a);
            int dirOut = direction(a, b);
            SplineGrip copy = new SplineGrip(a, this);
            copy.getTangentGrips().setInTangent(dirIn == 0 ? Point2D.ZERO : dirIn > 0 ? a.getTangentGrips().getInTangent()
                    : a.getTangentGrips().getOutTangent().multiply(-1));
            copy.getTangentGrips().setOutTangent(dirOut == 0 ? Point2D.ZERO : dirOut > 0 ? a.getTangentGrips().getOutTangent()
                    : a.getTangentGrips().getInTangent().multiply(-1));
            outline.add(copy);
            linkPoints.add(new LinkPoint(a.getID(), a.getPosition()));
            if (dirOut != 0) {
                List<SplineGrip> grips = ((SplineElement) a.getParent()).getSplineGrips();
                for (int x = grips.indexOf(a) + dirOut; x != grips.indexOf(b); x += dirOut) {
                    SplineGrip between = new SplineGrip(grips.get(x), this);
                    outline.add(dirOut > 0 ? between : reversed(List.of(between)).get(0));
                }
            }
        }
        getSplineGrips().clear();
        getSplineGrips().addAll(outline);
    }

    /** 1 if b follows a on the same spline, -1 if it precedes it, 0 if they are not on one spline. */
    private static int direction(SplineGrip a, SplineGrip b) {
        if (a == b || a.getParent() != b.getParent()) {
            return 0;
        }
        List<SplineGrip> grips = ((SplineElement) a.getParent()).getSplineGrips();
        return grips.indexOf(b) > grips.indexOf(a) ? 1 : -1;
    }

    @Override
    public Collection<Integer> getIDs() {
        return List.of(getID());
    }

    @Override
    protected boolean hasGripNodes() {
        return false;
    }
}
