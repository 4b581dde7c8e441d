package com.garribex.cavelib.carto;

import javafx.geometry.Bounds;

/**
 * The rubber-band rectangle drawn while selecting; it has no extent until the mouse was dragged.
 */
public class FixedRectangle extends RectangleElement {

    public FixedRectangle() {
        super(ElementType.TEMPO);
    }

    @Override
    public Bounds getBounds() {
        return getEndCorner() == null ? null : super.getBounds();
    }
}
