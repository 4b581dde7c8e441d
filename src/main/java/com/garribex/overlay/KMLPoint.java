package com.garribex.overlay;

import javafx.scene.shape.Circle;

/**
 * One KML point, drawn as a circle (center = longitude/latitude until placed on the map) whose radius follows the zoom.
 */
public class KMLPoint extends Circle {

    private double originalRadius = 1;

    KMLPoint(double longitude, double latitude) {
        super(longitude, latitude, 1);
    }

    double getOriginalRadius() {
        return originalRadius;
    }

    public void setOriginalRadius(double originalRadius) {
        this.originalRadius = originalRadius;
    }
}
