/*
 * Builds, without loading any image, the tiles within four steps of the first start location's
 * tile at each zoom level from 1 to 19. It also computes a hash of its inputs, which callers use
 * to tell whether the set must be rebuilt.
 */
package com.garribex.satellite;

import com.garribex.types.Location;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * The tiles around the first start at every zoom level (1 to 19).
 */
public class SatelliteImageSet {

    // tiles on each side of the first start's tile
    private static final int RADIUS = 4;

    private final int satelliteSetHash;
    private final List<SatelliteImage> items = new ArrayList<>();

    public SatelliteImageSet(Location firstStartLocation, SatelliteImageProvider provider, String unit, String caveName) {
        satelliteSetHash = getSatelliteSetHash(caveName, provider, firstStartLocation, unit);
        // Up to 9 × 9 tiles per level, clamped to the 2^level grid. Level 1 yields 4 tiles, level
        // 2 yields 16, level 3 yields 64, and a level of 4 or higher away from the edges yields
        // 81.
        for (int level = 1; level <= 19; level++) {
            int centerX = SatelliteImage.tileX(firstStartLocation.getLongitude(), level);
            int centerY = SatelliteImage.tileY(firstStartLocation.getLatitude(), level);
            int max = (1 << level) - 1;
            for (int x = Math.max(0, centerX - RADIUS); x <= Math.min(max, centerX + RADIUS); x++) {
                for (int y = Math.max(0, centerY - RADIUS); y <= Math.min(max, centerY + RADIUS); y++) {
                    items.add(new SatelliteImage(provider, level, x, y, unit));
                }
            }
        }
    }

    /**
     * Identifies a set, so that an unchanged set is not rebuilt.
     */
    public static int getSatelliteSetHash(String caveName, SatelliteImageProvider provider, Location firstStartLocation, String unit) {
        // Altitude is not part of the hash, so moving only the altitude keeps the same set.
        return Objects.hash(caveName, provider, firstStartLocation.getLatitude(), firstStartLocation.getLongitude(), unit);
    }

    public int getSatelliteSetHash() {
        return satelliteSetHash;
    }

    public Collection<SatelliteImage> getItems() {
        return items;
    }
}
