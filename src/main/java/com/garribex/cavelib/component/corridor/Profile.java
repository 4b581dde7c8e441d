package com.garribex.cavelib.component.corridor;

import javafx.geometry.Point2D;

/**
 * 2D wall cross-section at a station, between the shot from fromID and the shot to toID (-1 = none).
 * Points are map-pane coordinates relative to the first start; roof/floor are folded along the passage.
 */
public class Profile {

    public int IDStation, fromID, toID;
    public Point2D leftWall, rightWall, roofWall, bottomWall;

    public Profile(int fromID, int IDStation, int toID) {
        this.fromID = fromID;
        this.IDStation = IDStation;
        this.toID = toID;
    }

    public boolean isNullProfile() {
        return leftWall.equals(rightWall) && roofWall.equals(bottomWall);
    }
}
