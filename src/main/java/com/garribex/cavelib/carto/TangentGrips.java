package com.garribex.cavelib.carto;

import javafx.geometry.Point2D;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The in and out tangents of a spline grip (Hermite tangents, map units); shown as two handle lines.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TangentGrips {

    private double inX;
    private double inY;
    private double outX;
    private double outY;

    public Point2D getInTangent() {
        return new Point2D(inX, inY);
    }

    public void setInTangent(Point2D tangent) {
        inX = tangent.getX();
        inY = tangent.getY();
    }

    public Point2D getOutTangent() {
        return new Point2D(outX, outY);
    }

    public void setOutTangent(Point2D tangent) {
        outX = tangent.getX();
        outY = tangent.getY();
    }
}
