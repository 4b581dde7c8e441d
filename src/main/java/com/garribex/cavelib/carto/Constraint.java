package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.shape.Line;

/**
 * Ties a spline grip (target element id) to a survey station: when the station moves, the grip moves with it
 * (CaveCarto.applyConstraintsOnElements). Drawn as a line from the station to the grip.
 */
public class Constraint extends Element {

    /** The grip with id targetElementID, resolved against the attached cave file. */
    public transient SplineGrip targetGrip;

    private int originStationID = -1;
    private int targetElementID = -1;
    private Point originalStationPosition;

    public Constraint() {
        super(ElementType.CARTOELEMENT);
    }

    int getOriginStationID() {
        return originStationID;
    }

    public void setOriginStationID(int originStationID) {
        this.originStationID = originStationID;
    }

    public int getTargetElementID() {
        return targetElementID;
    }

    public void setTargetElementID(int targetElementID) {
        this.targetElementID = targetElementID;
    }

    /** Station position (map coordinates) when the constraint was made or last applied. */
    Point2D getOriginalStationPosition() {
        return originalStationPosition.getPosition();
    }

    public void setOriginalStationPosition(Point2D position) {
        originalStationPosition = new Point(position);
    }

    /** Links the constraint to its cave file: the target grip is looked up there. */
    public void setAttachedCaveFile(CaveCarto caveFile) {
        targetGrip = caveFile.findSplineGrip(targetElementID);
    }

    @Override
    protected Node createNode() {
        return new Line();
    }

    @Override
    protected void updateNode(Node node) {
        Line line = (Line) node;
        Point2D from = getOriginalStationPosition();
        Point2D to = targetGrip == null ? from : targetGrip.getPosition();
        line.setStartX(from.getX());
        line.setStartY(from.getY());
        line.setEndX(to.getX());
        line.setEndY(to.getY());
        line.setStroke(Styles.CONSTRAINT.getStrokeColor());
        line.setStrokeWidth(Styles.CONSTRAINT.getStrokeThickness() / displayScale);
    }
}
