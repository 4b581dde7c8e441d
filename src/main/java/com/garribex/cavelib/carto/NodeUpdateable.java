package com.garribex.cavelib.carto;

/**
 * Anything whose JavaFX main node can be refreshed from its model.
 */
public interface NodeUpdateable {

    void updateMainNode();
}
