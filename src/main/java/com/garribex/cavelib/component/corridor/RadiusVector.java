package com.garribex.cavelib.component.corridor;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A polar wall point: angle (azimuth in degrees in a station shape, radians in the resampled cache) and length.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RadiusVector {

    @XmlElement(name = "angle")
    private double angle;
    @XmlElement(name = "length")
    private double length;
    // spline tensions: 0 = smooth, 1 = sharp
    @XmlElement(name = "TensionCorridor")
    private double tensionCorridor;
    @XmlElement(name = "TensionProfile")
    private double tensionProfile;

    public RadiusVector() {
    }

    public RadiusVector(double angle, double length) {
        this.angle = angle;
        this.length = length;
    }

    public double getAngle() {
        return angle;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public double getTensionCorridor() {
        return tensionCorridor;
    }

    public double getTensionProfile() {
        return tensionProfile;
    }
}
