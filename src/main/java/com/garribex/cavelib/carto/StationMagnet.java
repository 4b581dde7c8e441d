package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;

/**
 * A magnet on a survey station, start point of a constraint.
 */
public class StationMagnet extends Magnet {

    private final int stationID;

    public StationMagnet(Point2D position, int stationID) {
        super(ElementType.STATIONMAGNET, new Point(position), null);
        this.stationID = stationID;
    }

    public int getStationID() {
        return stationID;
    }

    /** A station magnet belongs to no element: it stands for itself. */
    @Override
    public Element getParent() {
        return this;
    }

    public Point2D getCenter() {
        return getCenterPoint();
    }
}
