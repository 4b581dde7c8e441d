package com.garribex.types;

/**
 * Line type of a carto element's style (stored by name).
 */
public enum LineType {
    STANDARD
}
