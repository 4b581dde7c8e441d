/*
 * Holds three mutable double values named down, center and up, all set by the constructor and each
 * changeable through its own setter.
 */
package com.garribex.ariane.controller.utils;

public class ProfileValues {

    public double getDown() {
        return down;
    }

    public void setDown(double down) {
        this.down = down;
    }

    public double getCenter() {
        return center;
    }

    public void setCenter(double center) {
        this.center = center;
    }

    public double getUp() {
        return up;
    }

    public void setUp(double up) {
        this.up = up;
    }

    /**
     * Package-private fields, so classes in this package can read or write them directly.
     */
    double down, center, up;

    public ProfileValues(double down, double center, double up) {
        this.down = down;
        this.center = center;
        this.up = up;
    }

}
