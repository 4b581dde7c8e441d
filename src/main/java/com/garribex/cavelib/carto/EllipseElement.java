/*
 * Draws an ellipse from a centre point and two radii as a JavaFX Ellipse node, built and refreshed
 * through the Element node cycle. When the selection frame changes, the base class maps the centre
 * point, and then the radii are scaled by the frame's X and Y ratios.
 */
package com.garribex.cavelib.carto;

import java.util.List;
import javafx.scene.Node;
import javafx.scene.shape.Ellipse;

/**
 * A carto ellipse given by its centre and radii.
 */
public class EllipseElement extends Element {

    private Point center;
    private double radiusX;
    private double radiusY;

    public EllipseElement() {
        super(ElementType.ELLIPSE);
    }

    /**
     * The copy gets a fresh id from the field initialiser, and a new centre Point so that moving
     * the copy leaves the original in place.
     */
    public EllipseElement(EllipseElement other) {
        this();
        copyBase(other);
        center = new Point(other.center.getPosition());
        radiusX = other.radiusX;
        radiusY = other.radiusY;
    }

    public Point getCenter() {
        return center;
    }

    public void setCenter(Point center) {
        this.center = center;
    }

    public void setRadiusX(double radiusX) {
        this.radiusX = radiusX;
    }

    public void setRadiusY(double radiusY) {
        this.radiusY = radiusY;
    }

    @Override
    protected List<Point> getPoints() {
        // The centre is the only mapped point, so the radii need the separate scaling below;
        // List.of rejects null, so a centre must be set first.
        return List.of(center);
    }

    @Override
    public void changeFromSelectionRectangle(QuadReference oldRef, QuadReference newRef) {
        super.changeFromSelectionRectangle(oldRef, newRef);
        // For example, if oldRef.scaleX(newRef) returns 2, a radiusX of 10 becomes 20.
        radiusX *= oldRef.scaleX(newRef);
        radiusY *= oldRef.scaleY(newRef);
    }

    @Override
    protected Node createNode() {
        return new Ellipse();
    }

    @Override
    protected void updateNode(Node node) {
        Ellipse ellipse = (Ellipse) node;
        ellipse.setCenterX(center.getPositionX());
        ellipse.setCenterY(center.getPositionY());
        ellipse.setRadiusX(radiusX);
        ellipse.setRadiusY(radiusY);
        // paint sets stroke, fill and a stroke width that depends on relativeSize, displayScale
        // and pageFactor.
        paint(ellipse, getStyle());
    }
}
