package com.garribex.cavelib.component.corridor;

import javafx.geometry.Point3D;

/**
 * A corridor mesh vertex with its normal.
 */
public class PointWithNormal {

    public Point3D point, normal;

    public PointWithNormal(Point3D point, Point3D normal) {
        this.point = point;
        this.normal = normal;
    }
}
