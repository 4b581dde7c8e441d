package com.garribex.cavelib.component.corridor;

/**
 * A corridor mesh triangle: 0-based indices into the corridor's point list.
 */
public class TriangleIndices {

    public int indiceA, indiceB, indiceC;

    public TriangleIndices(int indiceA, int indiceB, int indiceC) {
        this.indiceA = indiceA;
        this.indiceB = indiceB;
        this.indiceC = indiceC;
    }
}
