package com.garribex.cavelib.component.corridor;

import javafx.geometry.Point2D;

/**
 * A 2D point with a value attached (its polar angle while resampling wall radii).
 */
public class PointWithDouble {

    public Point2D point;
    private final double value;

    public PointWithDouble(Point2D point, double value) {
        this.point = point;
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
