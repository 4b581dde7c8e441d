/*
 * Holds cavelib-wide constants: the colour names that imported sections take in turn, and the
 * metre and foot units reused from the types package.
 */
package com.garribex.cavelib;

import com.garribex.types.Unit;

public class Constant {

    //colours cycled by the imported sections (Color.valueOf names)
    public static final String[] PREDEFINED_COLOR = {"BLUE", "RED", "GREEN", "ORANGE", "PURPLE", "BROWN", "MAGENTA", "DARKCYAN", "OLIVE", "NAVY"};

    public static final Unit METERUNIT = com.garribex.types.Constant.METERUNIT;
    public static final Unit FEETUNIT = com.garribex.types.Constant.FEETUNIT;
}
