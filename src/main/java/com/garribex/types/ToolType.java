package com.garribex.types;

/**
 * Cartography tools; PLACEHOLDER is an empty slot in a tool bar.
 */
public enum ToolType {
    PLACEHOLDER, CONSTRAINT, LINE, SELECT, HAND, RECTANGLE, ELLIPSE, SPLINE, PAGEADJUST, ERASER, CONTROLPOINTEDITOR, LINKEDSURFACE
}
