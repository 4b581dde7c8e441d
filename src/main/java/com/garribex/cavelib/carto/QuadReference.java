package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;

/**
 * The frame (rectangle) that selected elements are attached to; when the selection rectangle moves or is resized,
 * their points are mapped from the old frame to the new one.
 */
public class QuadReference {

    private final double minX;
    private final double minY;
    private final double width;
    private final double height;

    QuadReference(double minX, double minY, double width, double height) {
        this.minX = minX;
        this.minY = minY;
        this.width = width;
        this.height = height;
    }

    double scaleX(QuadReference to) {
        return width == 0 ? 1 : to.width / width;
    }

    double scaleY(QuadReference to) {
        return height == 0 ? 1 : to.height / height;
    }

    Point2D map(Point2D p, QuadReference to) {
        return new Point2D(to.minX + (p.getX() - minX) * scaleX(to), to.minY + (p.getY() - minY) * scaleY(to));
    }
}
