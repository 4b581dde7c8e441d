package com.garribex.cavelib.carto;

import javafx.scene.paint.Color;

/**
 * Predefined styles of the interactive helpers (constraints, magnets, grips, selection) and of new linked surfaces.
 */
public final class Styles {

    public static final Style CONSTRAINT = new Style(1.5, Color.ORANGE, Color.TRANSPARENT);
    public static final Style MAGNET = new Style(1.0, Color.RED, Color.TRANSPARENT);
    public static final Style GRIP = new Style(1.0, Color.BLUE, Color.WHITE);
    public static final Style TANGENTGRIP = new Style(1.0, Color.DODGERBLUE, Color.TRANSPARENT);
    public static final Style SELECTRECTANGLE = new Style(1.0, Color.DODGERBLUE, Color.TRANSPARENT);
    public static final Style DEFAULTSURFACE = new Style(1.0, Color.DIMGRAY, Color.LIGHTGRAY);

    private Styles() {
    }
}
