/*
 * Holds a latitude, longitude and altitude in public fields, also exposed through getters.
 * Constructors take latitude before longitude, and the two-argument constructor sets the altitude
 * to 0.
 */
package com.garribex.types;

/**
 * A geographic position in degrees, altitude in meters.
 */
public class Location {

    public double latitude;
    public double longitude;
    public double altitude;

    public Location(double latitude, double longitude) {
        this(latitude, longitude, 0);
    }

    public Location(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
