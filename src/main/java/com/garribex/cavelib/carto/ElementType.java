package com.garribex.cavelib.carto;

/**
 * Kind of a carto element (also used in node ids); TEMPO marks the element being drawn.
 */
public enum ElementType {
    OVERLAY, RECTANGLE, LINE, ELLIPSE, SPLINE, LINKEDSURFACE, CARTOELEMENT, TEMPO, PAGE, SELECTIONRECTANGLE, MAGNET, MAGNETEXTREMITY, STATIONMAGNET, SPLINEGRIP
}
