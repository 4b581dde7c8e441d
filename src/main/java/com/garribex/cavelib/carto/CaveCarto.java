package com.garribex.cavelib.carto;

import com.garribex.cavelib.CaveSurvey;
import com.garribex.cavelib.LinkProperties;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.print.Paper;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The in-memory image of a TML file: the survey (CaveSurvey) plus its cartography: layers, drawing elements,
 * page frames, overlays and the constraints that tie spline grips to stations. Selection state is not saved.
 */
@XmlRootElement(name = "CaveFile")
@XmlAccessorType(XmlAccessType.FIELD)
public class CaveCarto extends CaveSurvey {

    /**
     * Starts with one layer, so layerList.get(0) in setDefaultPage and validateConstraintLayer
     * always has a layer.
     */
    private List<Layer> layerList = new ArrayList<>(List.of(new Layer("Default")));
    private List<LineElement> lineElements = new ArrayList<>();
    private List<RectangleElement> rectangleElements = new ArrayList<>();
    private List<EllipseElement> ellipseElements = new ArrayList<>();
    private List<SplineElement> splineElements = new ArrayList<>();
    private List<LinkedSurfaceElement> linkedSurfaceElements = new ArrayList<>();
    private List<OverlayRectangle> overlayElements = new ArrayList<>();
    private List<PageRectangle> pageRectangles = new ArrayList<>();
    protected ArrayList<Constraint> constraints = new ArrayList<>();

    /**
     * transient keeps JAXB field access from writing the selection and the grip index; both start
     * empty after loading.
     */
    private transient List<SelectionRectangle> selectionRectangleElements = new ArrayList<>();
    private transient Map<Integer, SplineGrip> gripIndex = new HashMap<>();

    public CaveCarto() {
    }

    public List<Layer> getLayerList() {
        return layerList;
    }

    public void setLayerList(List<Layer> layerList) {
        // a reloaded list (undo/redo) brings new objects: a current layer of this file follows its name
        boolean follow = this.layerList.contains(LinkProperties.currentLayer);
        this.layerList = layerList;
        layerList.stream().filter(l -> follow && l.getName().equals(LinkProperties.currentLayer.getName())).findFirst().ifPresent(l -> LinkProperties.currentLayer = l);
    }

    public List<LineElement> getLineElements() {
        return lineElements;
    }

    public void setLineElements(List<LineElement> lineElements) {
        this.lineElements = lineElements;
    }

    public List<RectangleElement> getRectangleElements() {
        return rectangleElements;
    }

    public void setRectangleElements(List<RectangleElement> rectangleElements) {
        this.rectangleElements = rectangleElements;
    }

    public List<EllipseElement> getEllipseElements() {
        return ellipseElements;
    }

    public void setEllipseElements(List<EllipseElement> ellipseElements) {
        this.ellipseElements = ellipseElements;
    }

    public List<SplineElement> getSplineElements() {
        return splineElements;
    }

    public void setSplineElements(List<SplineElement> splineElements) {
        this.splineElements = splineElements;
    }

    public List<LinkedSurfaceElement> getLinkedSurfaceElements() {
        return linkedSurfaceElements;
    }

    public void setLinkedSurfaceElements(List<LinkedSurfaceElement> linkedSurfaceElements) {
        this.linkedSurfaceElements = linkedSurfaceElements;
    }

    public List<OverlayRectangle> getOverlayElements() {
        return overlayElements;
    }

    public void setOverlayElements(List<OverlayRectangle> overlayElements) {
        this.overlayElements = overlayElements;
    }

    public List<PageRectangle> getPageRectangles() {
        return pageRectangles;
    }

    public void setPageRectangles(List<PageRectangle> pageRectangles) {
        this.pageRectangles = pageRectangles;
    }

    public ArrayList<Constraint> getConstraints() {
        return constraints;
    }

    public void setConstraints(ArrayList<Constraint> constraints) {
        this.constraints = constraints;
        // Each constraint is tied back to this file; applyConstraintsOnElements does the same
        // before use.
        constraints.forEach(c -> c.setAttachedCaveFile(this));
    }

    public List<SelectionRectangle> getSelectionRectangleElements() {
        return selectionRectangleElements;
    }

    /**
     * Constraints are not in these lists; callers handle them separately.
     */
    private Stream<List<? extends Element>> elementLists() {
        // overlays first: they are drawn under the drawing
        return Stream.of(overlayElements, lineElements, rectangleElements, pageRectangles, ellipseElements, splineElements,
                linkedSurfaceElements, selectionRectangleElements);
    }

    /** Every drawing element (pages and selection rectangles included, constraints not). */
    public List<Element> getElements() {
        return elementLists().flatMap(List::stream).collect(Collectors.toList());
    }

    public void addElement(Element element) {
        // Element types without a case here are not stored.
        switch (element.getType()) {
            case LINE: lineElements.add((LineElement) element); break;
            case RECTANGLE: rectangleElements.add((RectangleElement) element); break;
            case ELLIPSE: ellipseElements.add((EllipseElement) element); break;
            case SPLINE: splineElements.add((SplineElement) element); break;
            case LINKEDSURFACE: linkedSurfaceElements.add((LinkedSurfaceElement) element); break;
            case OVERLAY: overlayElements.add((OverlayRectangle) element); break;
            case PAGE: pageRectangles.add((PageRectangle) element); break;
            case SELECTIONRECTANGLE: selectionRectangleElements.add((SelectionRectangle) element); break;
            default: break;
        }
    }

    public void addSelectionRectangle(SelectionRectangle rectangle) {
        selectionRectangleElements.add(rectangle);
    }

    public void addConstraint(Constraint constraint) {
        constraints.add(constraint);
        constraint.setAttachedCaveFile(this);
    }

    public void removeElementIf(Predicate<Element> filter) {
        elementLists().forEach(list -> list.removeIf(filter));
    }

    /** The spline grip with this id (null if none), through an index rebuilt when it misses or is stale. */
    SplineGrip findSplineGrip(int id) {
        SplineGrip grip = gripIndex.get(id);
        // The cached grip is used only if it still has this id, still belongs to its spline, and
        // that spline is still in the file. Ids renumbered by addMissingIDs or removed splines
        // force a rebuild, and an id with no grip rebuilds on every call.
        if (grip == null || grip.getID() != id || !((SplineElement) grip.getParent()).getSplineGrips().contains(grip)
                || !splineElements.contains(grip.getParent())) {
            gripIndex = splineElements.stream().flatMap(s -> s.getSplineGrips().stream())
                    .collect(Collectors.toMap(SplineGrip::getID, g -> g, (a, b) -> a));
            grip = gripIndex.get(id);
        }
        return grip;
    }

    // ----- selection

    /** Elements and constraints of the layer (visible) whose outline meets the area's bounding box. */
    private Stream<Element> hits(Shape area, Layer layer) {
        Bounds b = area.getBoundsInLocal();
        // Only the bounding box of the area counts, so a lasso selects whatever meets its box.
        Rectangle zone = new Rectangle(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight());
        return Stream.concat(getElements().stream().filter(e -> e.getType() != ElementType.PAGE
                && e.getType() != ElementType.SELECTIONRECTANGLE), constraints.stream())
                .filter(e -> e.getLayer().getName().equals(layer.getName()) && isLayerVisible(layer.getName()) && e.intersects(zone));
    }

    /** Selects what the area touches on the layer; returns the bounds of the layer's selected elements (null if none). */
    public Bounds selectElements(Shape area, Layer layer) {
        hits(area, layer).forEach(Element::select);
        return selectedBounds(layer);
    }

    /** Toggles the selection of what the area touches on the layer; returns as selectElements. */
    public Bounds invertSelectionElements(Shape area, Layer layer) {
        hits(area, layer).forEach(e -> {
            if (e.isSelected()) {
                e.unSelect();
            } else {
                e.select();
            }
        });
        return selectedBounds(layer);
    }

    private Bounds selectedBounds(Layer layer) {
        // The union of the selected elements' bounds. Boxes from (0,0) to (10,10) and from (5,-2)
        // to (20,8) give (0,-2), 20 wide and 12 high. Selected constraints add nothing.
        return getElements().stream().filter(e -> e.isSelected() && e.getLayer().getName().equals(layer.getName()))
                .map(Element::getBounds).reduce((a, b) -> {
                    double minX = Math.min(a.getMinX(), b.getMinX());
                    double minY = Math.min(a.getMinY(), b.getMinY());
                    return new BoundingBox(minX, minY, Math.max(a.getMaxX(), b.getMaxX()) - minX, Math.max(a.getMaxY(), b.getMaxY()) - minY);
                }).orElse(null);
    }

    public boolean hasIntersectionElements(Shape area, Layer layer) {
        return hits(area, layer).findAny().isPresent();
    }

    public void resetSelection() {
        getElements().forEach(Element::unSelect);
        constraints.forEach(Element::unSelect);
        // Selection rectangles exist only while selecting and are dropped here.
        selectionRectangleElements.clear();
    }

    /** Removes the selected elements and constraints of an unlocked layer, then the constraints left without grip. */
    public void eraseSelectedElements(Layer layer) {
        // A locked layer keeps everything.
        if (!layer.isLocked()) {
            Predicate<Element> erased = e -> e.isSelected() && e.getLayer().getName().equals(layer.getName());
            removeElementIf(erased);
            constraints.removeIf(erased);
            // After the elements go, constraints whose grip was removed along with its spline are
            // dropped too.
            removeOrphanConstraints();
        }
    }

    // ----- consistency

    /** Drops the constraints whose target grip no longer exists. */
    public void removeOrphanConstraints() {
        // Every id the elements report through getIDs; a constraint is kept only if its target id
        // is among them.
        Set<Integer> ids = getElements().stream().flatMap(e -> e.getIDs().stream()).collect(Collectors.toSet());
        constraints.removeIf(c -> !ids.contains(c.getTargetElementID()));
        constraints.forEach(c -> c.setAttachedCaveFile(this));
    }

    /** Gives a fresh id to elements and grips without one or sharing one with an earlier element. */
    public void addMissingIDs() {
        Set<Integer> seen = new HashSet<>();
        // The order is: elements as in elementLists, each spline's grips right after it, linked
        // surfaces without their grips, then constraints last. The first holder of an id keeps it.
        // An id of 0 or less, or a repeated id, gets newID.
        Stream.concat(getElements().stream().flatMap(e -> e instanceof SplineElement && !(e instanceof LinkedSurfaceElement)
                ? Stream.concat(Stream.of(e), ((SplineElement) e).getSplineGrips().stream()) : Stream.of(e)), constraints.stream())
                .forEach(e -> {
                    if (e.getID() <= 0 || !seen.add(e.getID())) {
                        e.newID();
                        seen.add(e.getID());
                    }
                });
    }

    public void removeEmptySplines() {
        splineElements.removeIf(s -> s.getSplineGrips().isEmpty());
    }

    /** Makes the spline grips of the layer editable (and only those). */
    public void activateEditableControlPoints(String layerName) {
        // Grips on other layers are switched off.
        splineElements.forEach(s -> s.getSplineGrips().forEach(g -> g.setEditActivated(s.getLayer().getName().equals(layerName))));
    }

    public void deactivateSplineGrips(String layerName) {
        splineElements.stream().filter(s -> s.getLayer().getName().equals(layerName))
                .forEach(s -> s.getSplineGrips().forEach(g -> {
                    // Magnets are switched off as well; other layers are left as they are.
                    g.setEditActivated(false);
                    g.setMagnetActive(false);
                }));
    }

    /** Ends page editing (page grips hidden at the next display). */
    public void editDeactivate() {
        getElements().forEach(Element::editDeactivate);
    }

    public boolean isLayerVisible(String layerName) {
        // A layer name that is not in the list counts as visible.
        return layerList.stream().filter(l -> l.getName().equals(layerName)).findFirst().map(Layer::isVisible).orElse(true);
    }

    /** Reassigns constraints whose layer is not in the layer list (older files) to the first layer. */
    public void validateConstraintLayer() {
        Set<String> names = layerList.stream().map(Layer::getName).collect(Collectors.toSet());
        // Needs a non-empty layer list.
        constraints.stream().filter(c -> !names.contains(c.getLayer().getName())).forEach(c -> c.setLayer(layerList.get(0)));
    }

    // ----- page

    public boolean hasPage() {
        return !pageRectangles.isEmpty();
    }

    /** Map units per paper point of the first page (1 without page); absolute stroke widths are scaled by it. */
    public double getPageFactor() {
        // Only the first page sets the factor.
        return hasPage() ? pageRectangles.get(0).getPageFactor() : 1.0;
    }

    /** An A4 portrait page around the given area. */
    public void setDefaultPage(double minX, double minY, double maxX, double maxY) {
        double ratio = Paper.A4.getHeight() / Paper.A4.getWidth();
        // The width lets the area fit both across and down, plus 10%. An area 100 wide and 300
        // high gives 300 / 1.414 ≈ 212, so the page is about 233 wide and 330 high.
        double width = Math.max(maxX - minX, (maxY - minY) / ratio) * 1.1;
        Point2D center = new Point2D((minX + maxX) / 2, (minY + maxY) / 2);
        PageRectangle page = new PageRectangle();
        page.setLayer(layerList.get(0));
        // The page is centred on the area.
        page.setStartCorner(new Point(center.subtract(width / 2, width * ratio / 2)));
        page.setEndCorner(new Point(center.add(width / 2, width * ratio / 2)));
        page.setPaper(Paper.A4.getName(), Paper.A4.getWidth(), Paper.A4.getHeight());
        pageRectangles.add(page);
    }

    public void setPageFormat(String paperName, double width, double height) {
        pageRectangles.forEach(p -> p.setPaper(paperName, width, height));
    }

    // ----- constraints and survey

    private Map<Integer, Point2D> stationPositions() {
        Map<Integer, Point2D> positions = new HashMap<>();
        getListStation().forEach(s -> {
            // Z is negated before getOffset, and only x and y are kept. A station listed twice
            // keeps its last position.
            Point3D p = getOffset(s.IDStart, s.position.getX(), s.position.getY(), -s.position.getZ());
            positions.put(s.IDStation, new Point2D(p.getX(), p.getY()));
        });
        return positions;
    }

    /** Drops the constraints whose station or target grip is gone. */
    public void validateConstraintExistance() {
        Set<Integer> stations = stationPositions().keySet();
        // Constraints with a missing origin station go first, then those with a missing target
        // grip.
        constraints.removeIf(c -> !stations.contains(c.getOriginStationID()));
        removeOrphanConstraints();
    }

    /**
     * Moves each constrained grip by the move of its station since the constraint was made (or last applied);
     * the other grips of the spline move by the shifts of the constrained grips around them, interpolated along the spline.
     */
    public void applyConstraintsOnElements() {
        Map<Integer, Point2D> positions = stationPositions();
        Map<SplineElement, Map<Integer, Point2D>> shifts = new HashMap<>();
        constraints.forEach(c -> {
            // Attached before targetGrip is read.
            c.setAttachedCaveFile(this);
            Point2D now = positions.get(c.getOriginStationID());
            // A constraint with no station or no grip is skipped and keeps its stored position.
            if (now != null && c.targetGrip != null) {
                SplineElement spline = (SplineElement) c.targetGrip.getParent();
                shifts.computeIfAbsent(spline, s -> new HashMap<>())
                        .put(spline.getSplineGrips().indexOf(c.targetGrip), now.subtract(c.getOriginalStationPosition()));
                // Storing the new position means a second call moves grips only by later station
                // moves, not again by this one.
                c.setOriginalStationPosition(now);
            }
        });
        shifts.forEach((spline, byIndex) -> {
            List<SplineGrip> grips = spline.getSplineGrips();
            // Never empty: a spline enters shifts only together with a shift.
            List<Integer> fixed = byIndex.keySet().stream().sorted().collect(Collectors.toList());
            for (int i = 0; i < grips.size(); i++) {
                final int index = i;
                // Grips before the first constrained grip take its shift, and grips after the last
                // take the last shift. Grips in between are interpolated by index: shifts (10,0)
                // at grip 1 and (0,0) at grip 5 give (5,0) at grip 3 and (10,0) at grip 0.
                int before = fixed.stream().filter(k -> k <= index).reduce((a, b) -> b).orElse(fixed.get(0));
                int after = fixed.stream().filter(k -> k >= index).findFirst().orElse(fixed.get(fixed.size() - 1));
                double t = after == before ? 0 : (double) (i - before) / (after - before);
                Point2D shift = byIndex.get(before).multiply(1 - t).add(byIndex.get(after).multiply(t));
                grips.get(i).moveTo(grips.get(i).getPosition().add(shift));
            }
        });
    }

    /** A copy holding only the shots of the given station ids, their constraints and the layers they keep (see below). */
    public CaveCarto makeFilteredCopy(BitSet setID) {
        CaveCarto copy = new CaveCarto();
        copy.setUnit(getUnit());
        copy.setCaveName(getCaveName());
        copy.setGeoCoding(getGeoCoding());
        copy.setDescription(getDescription());
        copy.setUseMagneticAzimuth(getUseMagneticAzimuth());
        copy.setSurveyData(getSurveyData().stream().filter(s -> setID.get(s.getID())).collect(Collectors.toList()));
        // A negative attach id means not attached, so such annotations are kept.
        copy.setListAnnotation(getListAnnotation().stream().filter(a -> (a.getAttachStationA() < 0 || setID.get(a.getAttachStationA()))
                && (a.getAttachStationB() < 0 || setID.get(a.getAttachStationB()))).collect(Collectors.toList()));
        // Constraints are kept by their origin station.
        copy.constraints = constraints.stream().filter(c -> setID.get(c.getOriginStationID())).collect(Collectors.toCollection(ArrayList::new));
        // a layer tied by constraints only to stations left out is left out with its elements
        Set<String> kept = copy.constraints.stream().map(c -> c.getLayer().getName()).collect(Collectors.toSet());
        // Layers named by no constraint at all are always kept.
        Set<String> dropped = constraints.stream().map(c -> c.getLayer().getName()).filter(n -> !kept.contains(n)).collect(Collectors.toSet());
        Predicate<Element> keep = e -> !dropped.contains(e.getLayer().getName());
        copy.layerList = layerList.stream().filter(l -> !dropped.contains(l.getName())).collect(Collectors.toList());
        // The elements are the same objects as in this file, not clones. Selection rectangles are
        // not copied.
        copy.lineElements = lineElements.stream().filter(keep).collect(Collectors.toList());
        copy.rectangleElements = rectangleElements.stream().filter(keep).collect(Collectors.toList());
        copy.ellipseElements = ellipseElements.stream().filter(keep).collect(Collectors.toList());
        copy.splineElements = splineElements.stream().filter(keep).collect(Collectors.toList());
        copy.linkedSurfaceElements = linkedSurfaceElements.stream().filter(keep).collect(Collectors.toList());
        copy.overlayElements = overlayElements.stream().filter(keep).collect(Collectors.toList());
        // The copy shares this file's page list itself.
        copy.pageRectangles = pageRectangles;
        return copy;
    }
}
