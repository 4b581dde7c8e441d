package com.garribex.cavelib.carto;

import com.garribex.cavelib.LinkProperties;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Circle;

/**
 * A point of a linked surface, tied to a spline grip id; clicking it while the surface is drawn removes or closes on it.
 */
public class LinkPoint {

    private final int linkedGripID;
    private final Point2D position;
    private LinkedSurfaceElement parent;

    LinkPoint(int linkedGripID, Point2D position) {
        this.linkedGripID = linkedGripID;
        this.position = position;
    }

    public int getLinkedGripID() {
        return linkedGripID;
    }

    public void setParent(LinkedSurfaceElement parent) {
        this.parent = parent;
    }

    public Node buildNode(double displayScale, boolean relativeSize, double pageFactor) {
        Circle circle = new Circle(position.getX(), position.getY(), 6 * LinkProperties.gridScaleFactor / displayScale);
        circle.setFill(Styles.MAGNET.getStrokeColor().deriveColor(0, 1, 1, 0.5));
        circle.setStroke(parent == null ? Styles.MAGNET.getStrokeColor() : parent.getStyle().getStrokeColor());
        circle.setUserData(this);
        return circle;
    }
}
