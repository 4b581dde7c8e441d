package com.garribex.ariane.controller.utils;

/**
 * Detail level of the 3D walls (number of slices, see BuilderContext).
 */
public enum Display3DDetailLevel {
    LOWEST, LOW, MEDIUM, HIGH, HIGHEST
}
