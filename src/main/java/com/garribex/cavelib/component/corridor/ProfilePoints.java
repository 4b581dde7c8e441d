package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point3D;

/**
 * Ring of 3D wall points at one end of a corridor, with their angles in degrees.
 */
public class ProfilePoints {

    private final List<Point3D> points = new ArrayList<>();
    private final List<Double> listAngle = new ArrayList<>();

    public void addPoint(Point3D point) {
        points.add(point);
    }

    public List<Point3D> getPoints() {
        return points;
    }

    public List<Double> getListAngle() {
        return listAngle;
    }
}
