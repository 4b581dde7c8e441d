package com.garribex.cavelib.component.corridor;

/**
 * Orientation of the wall cross-section at a station.
 */
public enum ProfileType {
    VERTICAL, HORIZONTAL, PERPENDICULAR, BISECTION
}
