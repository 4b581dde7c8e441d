/*
 * Converts WGS84 latitude and longitude to UTM easting and northing in metres, in the zone derived
 * from the longitude; the zone number itself is not returned.
 */
package com.garribex.cavelib.utils;

import javafx.geometry.Point2D;

/**
 * Latitude/longitude (WGS84) to UTM in the zone of the point.
 */
public class GeoUTMConverter {

    /**
     * The semi-major axis, flattening and central scale factor used by the projection.
     */
    private static final double A = 6378137.0, F = 1 / 298.257223563, K0 = 0.9996;

    //x = easting, y = northing (southern hemisphere: + 10 000 km)
    public static Point2D ToUTM(double latitude, double longitude) {
        // Zones are six degrees wide: longitude 2.35 gives floor(182.35/6)+1 = 31, and that zone's
        // central meridian is 3 degrees.
        int zone = (int) Math.floor((longitude + 180) / 6) + 1;
        double lon0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
        double e2 = F * (2 - F), ep2 = e2 / (1 - e2);
        double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude);
        double n = A / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double t = Math.tan(lat) * Math.tan(lat);
        double c = ep2 * Math.cos(lat) * Math.cos(lat);
        double a = Math.cos(lat) * (lon - lon0);
        double m = A * ((1 - e2 / 4 - 3 * e2 * e2 / 64 - 5 * e2 * e2 * e2 / 256) * lat
                - (3 * e2 / 8 + 3 * e2 * e2 / 32 + 45 * e2 * e2 * e2 / 1024) * Math.sin(2 * lat)
                + (15 * e2 * e2 / 256 + 45 * e2 * e2 * e2 / 1024) * Math.sin(4 * lat)
                - (35 * e2 * e2 * e2 / 3072) * Math.sin(6 * lat));
        // The easting is offset by 500 000 m, so a point on the central meridian gets exactly 500
        // 000.
        double x = K0 * n * (a + (1 - t + c) * a * a * a / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120) + 500000.0;
        double y = K0 * (m + n * Math.tan(lat) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720));
        // Northing below the equator is shifted by 10 000 000 m so it stays positive.
        return new Point2D(x, latitude < 0 ? y + 10000000.0 : y);
    }
}
