/*
 * Maps each imagery source to a base URL and a tile path template. getTileURL fills in the
 * template and lets a system property replace the host for every source.
 */
package com.garribex.satellite;

/**
 * Satellite imagery sources (web map tiles). The base URL can be replaced by the system property "ariane.tileServer".
 */
public enum SatelliteImageProvider {
    /**
     * The ESRI and USGS templates put the row before the column, while OPENSTREETMAP puts the
     * column first. The constant names also appear in cache file names.
     */
    ESRI("https://server.arcgisonline.com", "/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"),
    USGS("https://basemap.nationalmap.gov", "/arcgis/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}"),
    OPENSTREETMAP("https://tile.openstreetmap.org", "/{z}/{x}/{y}.png");

    private final String baseURL;
    private final String tilePath;

    SatelliteImageProvider(String baseURL, String tilePath) {
        this.baseURL = baseURL;
        this.tilePath = tilePath;
    }

    String getTileURL(int z, int x, int y) {
        // For example, OPENSTREETMAP at z 3, x 4, y 2 gives the base URL followed by /3/4/2.png.
        return System.getProperty("ariane.tileServer", baseURL)
                + tilePath.replace("{z}", String.valueOf(z)).replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y));
    }
}
