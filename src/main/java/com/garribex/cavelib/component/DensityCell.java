package com.garribex.cavelib.component;

import javafx.geometry.Point2D;

/**
 * A grid cell of a density graph with its hit count.
 */
public class DensityCell {

    private final Point2D center;
    private int count;

    public DensityCell(Point2D center, int count) {
        this.center = center;
        this.count = count;
    }

    public Point2D getCenter() {
        return center;
    }

    public int getCount() {
        return count;
    }

    void increment() {
        count++;
    }
}
