package com.garribex.cavelib.component;

/**
 * A loop ("L": a station X* surveyed back onto X) or a closure ("C": a CLOSURE row), with its misclosure.
 */
public class Loop extends Way {

    public int IDfrom;
    public int IDto;
    public int IDStation;
    public int closureID;
    public String typeLoop;
    public boolean closed;
    public double misclosure;
    public double errorPercent;
}
