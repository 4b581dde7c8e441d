package com.garribex.ariane.controller.utils;

import javafx.geometry.Point2D;

/**
 * First and second station clicked in STICK mode: id and position on the draw pane.
 */
public class StationInteraction {

    private int idFirst = -1;
    private int idSecond = -1;
    private Point2D positionFirst;
    private Point2D positionSecond;

    // a click on a station: fills the first slot, then the second; a third click starts again
    public void addInteraction(int stationID, Point2D position) {
        if (!isFirstInteraction() || isSecondInteraction()) {
            reset();
            idFirst = stationID;
            positionFirst = position;
        } else {
            idSecond = stationID;
            positionSecond = position;
        }
    }

    public boolean isFirstInteraction() {
        return idFirst >= 0;
    }

    public boolean isSecondInteraction() {
        return idSecond >= 0;
    }

    public int getIDFirstInteraction() {
        return idFirst;
    }

    public int getIDSecondInteraction() {
        return idSecond;
    }

    public Point2D getPositionFirstStation() {
        return positionFirst;
    }

    public Point2D getPositionSecondStation() {
        return positionSecond;
    }

    public void reset() {
        idFirst = -1;
        idSecond = -1;
        positionFirst = null;
        positionSecond = null;
    }
}
