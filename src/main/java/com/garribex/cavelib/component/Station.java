package com.garribex.cavelib.component;

import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

/**
 * A computed station for display; position (x east, y south, z depth) is relative to its start IDStart.
 */
public class Station {

    public int IDStation = -1;
    public int IDStart = -1;
    public Point3D position = Point3D.ZERO;
    public Color color = Color.BLACK;
    public String name = "";
    public boolean locked;
    public String section = "";
}
