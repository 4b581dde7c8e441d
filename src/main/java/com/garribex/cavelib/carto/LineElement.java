/*
 * A straight line between a start and an end Point, drawn as a JavaFX Line. Both points are mapped
 * when the selection frame changes.
 */
package com.garribex.cavelib.carto;

import java.util.List;
import javafx.scene.Node;
import javafx.scene.shape.Line;

/**
 * A straight carto line between two points.
 */
public class LineElement extends Element {

    private Point start;
    private Point end;

    public LineElement() {
        super(ElementType.LINE);
    }

    /**
     * The copy gets a fresh id and new Points, so the original is not moved along with it.
     */
    public LineElement(LineElement other) {
        this();
        copyBase(other);
        start = new Point(other.start.getPosition());
        end = new Point(other.end.getPosition());
    }

    public void setStart(Point start) {
        this.start = start;
    }

    public void setEnd(Point end) {
        this.end = end;
    }

    @Override
    protected List<Point> getPoints() {
        // List.of rejects null, so end must be set before a selection-frame change, unlike
        // updateNode.
        return List.of(start, end);
    }

    @Override
    protected Node createNode() {
        return new Line();
    }

    @Override
    protected void updateNode(Node node) {
        Line line = (Line) node;
        // While end is null, the line is drawn with zero length at start.
        Point last = end == null ? start : end;
        line.setStartX(start.getPositionX());
        line.setStartY(start.getPositionY());
        line.setEndX(last.getPositionX());
        line.setEndY(last.getPositionY());
        paint(line, getStyle());
    }
}
