package com.garribex.ariane.controller.utils;

/**
 * Map interaction mode: station picking (stick) or cartography drawing.
 */
public enum EditMode {
    STICK, CARTO
}
