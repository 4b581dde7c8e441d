package com.garribex.ariane.controller.utils;

/**
 * Quadrant around a station where its data label is placed.
 */
public enum StationRegion {
    ANY, UPRIGHT, DOWNRIGHT, DOWNLEFT, UPLEFT
}
