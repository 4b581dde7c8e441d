/*
 * Mutable record of one survey shot, holding its type, length, start and end heading, pitch and
 * depth, and a marker index; Mnemo's parser fills it through the setters, or callers can use the
 * six-value constructor.
 */
package com.garribex.mnemo;

/**
 *
 * This class represents a cave shot composed of heading, pitch, length and depth difference.
 */
public class Shot {

    /**
     * EOC marks the end-of-section record, which Mnemo reads but never adds to a section.
     */
    private TypeShot typeShot;
    /**
     * When set by Mnemo, length and both depths are device values in hundredths divided by 100, so
     * 300 becomes 3.0.
     */
    private double length;
    /**
     * Headings and pitches are kept as the raw signed 16-bit device values, with no scaling
     * applied.
     */
    private int headingIn;
    private int headingOut;
    private int pitchIn;
    private int pitchOut;
    /**
     * Raw signed byte copied from the last byte of the shot record.
     */
    private byte markerIndex;
    private double depthIn;
    private double depthOut;

    /**
     * A new shot with these values
     */
    public Shot(TypeShot typeShot, double length, int headingIn, int headingOut, double depthIn, double depthOut) {
        // pitchIn, pitchOut and markerIndex are not set here and keep their default of 0.
        this.typeShot = typeShot;
        this.length = length;
        this.headingIn = headingIn;
        this.headingOut = headingOut;
        this.depthIn = depthIn;
        this.depthOut = depthOut;
    }

    /**
     * An empty shot, filled through the setters
     */
    public Shot(){}

    public TypeShot getTypeShot() {
        return typeShot;
    }

    public void setTypeShot(TypeShot typeShot) {
        this.typeShot = typeShot;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }

    public byte getMarkerIndex() {
        return markerIndex;
    }

    public void setMarkerIndex(byte markerIndex) {
        this.markerIndex = markerIndex;
    }

    public int getPitchOut() {
        return pitchOut;
    }

    public void setPitchOut(int pitchOut) {
        this.pitchOut = pitchOut;
    }

    public int getPitchIn() {
        return pitchIn;
    }

    public void setPitchIn(int pitchIn) {
        this.pitchIn = pitchIn;
    }

    public int getHeadingOut() {
        return headingOut;
    }

    public void setHeadingOut(int headingOut) {
        this.headingOut = headingOut;
    }

    public int getHeadingIn() {
        return headingIn;
    }

    public void setHeadingIn(int headingIn) {
        this.headingIn = headingIn;
    }

    public double getDepthIn() {
        return depthIn;
    }

    public void setDepthIn(double depthIn) {
        this.depthIn = depthIn;
    }

    public double getDepthOut() {
        return depthOut;
    }

    public void setDepthOut(double depthOut) {
        this.depthOut = depthOut;
    }

}
