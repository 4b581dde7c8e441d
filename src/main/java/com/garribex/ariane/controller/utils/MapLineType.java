package com.garribex.ariane.controller.utils;

/**
 * Current colouring mode of the survey lines on the map.
 */
public enum MapLineType {
    STANDARD, BY_DEPTH, WITH_DIRECTION, BY_REMOTENESS, DEPTH_THRESHOLD, DEPTH_RANGE, BY_DATE
}
