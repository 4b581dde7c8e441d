package com.garribex.cavelib.component;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * One drawable shot, from the FROM station of station ID to station ID, relative to start IDStart.
 */
public class LineColored {

    public int ID;
    public int IDStart;
    public String section;
    public Point2D start;
    public Point2D end;
    public Color color;
    public double depthStart;
    public double depthEnd;

    public LineColored(int id, String section, Point2D start, Point2D end, Color color, double depthStart, double depthEnd, int idStart) {
        this.ID = id;
        this.section = section;
        this.start = start;
        this.end = end;
        this.color = color;
        this.depthStart = depthStart;
        this.depthEnd = depthEnd;
        this.IDStart = idStart;
    }

    public int getID() {
        return ID;
    }
}
