/*
 * Holds a rectangle as two corner Points and caches the box between them as min and max.
 * updateInterCorners rebuilds that box, and getReference, the selection-rectangle change and
 * updateNode all read it. Corners can be moved through Point.setPosition without any setter, so
 * code that reads min or max first refreshes the box. The drawn JavaFX Rectangle takes its
 * position and size from min and max.
 */
package com.garribex.cavelib.carto;

import java.util.List;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Rectangle;

/**
 * A carto rectangle given by two opposite corners; the drawn box is recomputed from them.
 */
public class RectangleElement extends Element {

    private Point startCorner;
    private Point endCorner;
    /**
     * Transient, so these are null after loading from a file until updateInterCorners runs;
     * updateNode checks for that.
     */
    protected transient Point2D min;
    protected transient Point2D max;

    public RectangleElement() {
        this(ElementType.RECTANGLE);
    }

    protected RectangleElement(ElementType type) {
        super(type);
    }

    public RectangleElement(RectangleElement other) {
        // this() gives the copy the plain RECTANGLE type, whatever the type of other. Fresh Points
        // let the copy's corners move without moving the original's.
        this();
        copyBase(other);
        startCorner = new Point(other.startCorner.getPosition());
        endCorner = new Point(other.endCorner.getPosition());
        updateInterCorners();
    }

    public Point getStartCorner() {
        return startCorner;
    }

    public void setStartCorner(Point startCorner) {
        this.startCorner = startCorner;
        updateInterCorners();
    }

    public Point getEndCorner() {
        return endCorner;
    }

    public void setEndCorner(Point endCorner) {
        // Unlike setStartCorner, this does not refresh min and max, so callers must call
        // updateInterCorners afterwards, as the SelectionRectangle constructor does.
        this.endCorner = endCorner;
    }

    /** Recomputes the top-left and bottom-right corners from the two given corners. */
    public void updateInterCorners() {
        Point2D a = startCorner.getPosition();
        // With no end corner yet, the box collapses to the start point: a start of (3,4) gives min
        // = max = (3,4).
        Point2D b = endCorner == null ? a : endCorner.getPosition();
        min = new Point2D(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()));
        max = new Point2D(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()));
    }

    QuadReference getReference() {
        // Refreshed first because grips move the corners in place, which can leave min and max out
        // of date.
        updateInterCorners();
        // Corners (10,5) and (2,8) give min (2,5), max (10,8), so the frame is at (2,5) with width
        // 8 and height 3.
        return new QuadReference(min.getX(), min.getY(), max.getX() - min.getX(), max.getY() - min.getY());
    }

    @Override
    protected List<Point> getPoints() {
        return List.of(startCorner, endCorner);
    }

    @Override
    public void changeFromSelectionRectangle(QuadReference oldRef, QuadReference newRef) {
        super.changeFromSelectionRectangle(oldRef, newRef);
        // The inherited change remaps the corner points, so the cached box has to be rebuilt from
        // them.
        updateInterCorners();
    }

    @Override
    protected Node createNode() {
        return new Rectangle();
    }

    @Override
    protected void updateNode(Node node) {
        if (min == null) {
            updateInterCorners();
        }
        Rectangle rectangle = (Rectangle) node;
        rectangle.setX(min.getX());
        rectangle.setY(min.getY());
        rectangle.setWidth(max.getX() - min.getX());
        rectangle.setHeight(max.getY() - min.getY());
        paint(rectangle, getStyle());
    }
}
