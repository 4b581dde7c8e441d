/*
 * Kinds of Annotation: text between two stations, or a density graph.
 */
package com.garribex.cavelib.component;

public enum TypeAnnotation {
    LINKEDTOTWOSTATION, DENSITYGRAPH
}
