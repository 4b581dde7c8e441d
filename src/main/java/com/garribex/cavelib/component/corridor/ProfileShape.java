package com.garribex.cavelib.component.corridor;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Wall shape of a station: radius vectors around the station (azimuth 0 = roof, 90 = right, 180 = floor, 270 = left)
 * and an optional own azimuth/tilt of the cross-section.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ProfileShape {

    // length written for a wall of zero size
    static final double FAKE_ZERO = 0.01;

    @XmlElement(name = "hasProfileAzimut")
    private boolean hasProfileAzimut;
    @XmlElement(name = "profileAzimut")
    private double profileAzimut;
    @XmlElement(name = "hasProfileTilt")
    private boolean hasProfileTilt;
    @XmlElement(name = "profileTilt")
    private double profileTilt;
    @XmlElementWrapper(name = "RadiusCollection")
    @XmlElement(name = "RadiusVector")
    private List<RadiusVector> radiusCollection = new ArrayList<>();

    public List<RadiusVector> getRadiusCollection() {
        return radiusCollection;
    }

    public boolean isHasProfileAzimut() {
        return hasProfileAzimut;
    }

    public void setHasProfileAzimut(boolean hasProfileAzimut) {
        this.hasProfileAzimut = hasProfileAzimut;
    }

    public double getProfileAzimut() {
        return profileAzimut;
    }

    public void setProfileAzimut(double profileAzimut) {
        this.profileAzimut = profileAzimut;
    }

    public boolean isHasProfileTilt() {
        return hasProfileTilt;
    }

    public void setHasProfileTilt(boolean hasProfileTilt) {
        this.hasProfileTilt = hasProfileTilt;
    }

    public double getProfileTilt() {
        return profileTilt;
    }

    public void setProfileTilt(double profileTilt) {
        this.profileTilt = profileTilt;
    }

    // true when every radius holds the zero placeholder
    public boolean fakeZero() {
        return !radiusCollection.isEmpty() && radiusCollection.stream().allMatch(r -> r.getLength() == FAKE_ZERO);
    }

    public void setToZero() {
        radiusCollection.forEach(r -> r.setLength(0));
    }

    public void setToOne() {
        radiusCollection.forEach(r -> r.setLength(1));
    }

    // roof, right, floor and left at the zero placeholder
    public void defaultWall() {
        for (int angle = 0; angle < 360; angle += 90) {
            radiusCollection.add(new RadiusVector(angle, FAKE_ZERO));
        }
    }
}
