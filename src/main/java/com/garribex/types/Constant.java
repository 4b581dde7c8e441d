package com.garribex.types;

import java.io.File;

/**
 * Constants shared by the whole program: application folder, separator, units and profiling switches.
 */
public class Constant {

    // application folder (holds Cache and Plugins)
    public static final String ARIANE_ROOT_DIR = System.getProperty("user.home") + File.separator + "Ariane";
    public static final String FILE_SEPARATOR = File.separator;

    public static final Unit METERUNIT = new Unit("Meter", "m");
    public static final Unit FEETUNIT = new Unit("Feet", "ft");

    // profiling switches, set from the command line by Ariane
    public static boolean PROFILING_CORE = false;
    public static boolean PROFILING_CAVELIB = false;
    public static boolean PROFILING_MAPTILE = false;
}
