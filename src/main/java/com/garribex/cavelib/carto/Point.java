package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A carto control point (map coordinates); mutable so that grips and magnets sharing it follow its moves.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Point {

    private double x;
    private double y;

    Point() {
    }

    public Point(Point2D position) {
        setPosition(position);
    }

    /** A point given while the element is still being drawn (the flag is false there). */
    public Point(Point2D position, boolean interactive) {
        this(position);
    }

    public Point2D getPosition() {
        return new Point2D(x, y);
    }

    void setPosition(Point2D position) {
        x = position.getX();
        y = position.getY();
    }

    public double getPositionX() {
        return x;
    }

    public double getPositionY() {
        return y;
    }
}
