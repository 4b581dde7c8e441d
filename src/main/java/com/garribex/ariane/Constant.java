/*
 * Holds application-wide constants: JavaFX FileChooser extension filters, each pairing a dialog
 * description with one or more glob patterns, and an ordered list of scale-bar lengths. The class
 * has only static members and a private constructor, so its values are read without creating an
 * instance.
 */
package com.garribex.ariane;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * File-chooser filters and map scale steps of the application.
 */
public final class Constant {

    public static final ExtensionFilter EXTFILTER_TML = new ExtensionFilter("Ariane file (*.tml)", "*.tml");
    public static final ExtensionFilter EXTFILTER_TMLU = new ExtensionFilter("Ariane uncompressed file (*.tmlu)", "*.tmlu");
    /**
     * One filter that matches either Ariane extension, next to the separate .tml and .tmlu
     * filters.
     */
    public static final ExtensionFilter EXTFILTER_TML_TMLU = new ExtensionFilter("Ariane files (*.tml, *.tmlu)", "*.tml", "*.tmlu");
    public static final ExtensionFilter EXTFILTER_AGGREGATION = new ExtensionFilter("Aggregation (*.agr)", "*.agr");
    public static final ExtensionFilter EXTFILTER_DAT = new ExtensionFilter("Compass (*.dat)", "*.dat");
    public static final ExtensionFilter EXTFILTER_XLSX = new ExtensionFilter("Excel (*.xlsx)", "*.xlsx");
    public static final ExtensionFilter EXTFILTER_TRO = new ExtensionFilter("Visual Topo (*.tro)", "*.tro");
    public static final ExtensionFilter EXTFILTER_SRV = new ExtensionFilter("Walls survey (*.srv)", "*.srv");
    public static final ExtensionFilter EXTFILTER_WPJ = new ExtensionFilter("Walls project (*.wpj)", "*.wpj");
    public static final ExtensionFilter EXTFILTER_SVG = new ExtensionFilter("SVG (*.svg)", "*.svg");
    public static final ExtensionFilter EXTFILTER_KML = new ExtensionFilter("Google Earth (*.kml)", "*.kml");
    public static final ExtensionFilter EXTFILTER_MAK = new ExtensionFilter("Compass project (*.mak)", "*.mak");
    public static final ExtensionFilter EXTFILTER_CSV = new ExtensionFilter("CSV (*.csv)", "*.csv");
    public static final ExtensionFilter EXTFILTER_OBJ = new ExtensionFilter("Wavefront OBJ (*.obj)", "*.obj");
    public static final ExtensionFilter EXTFILTER_GIF = new ExtensionFilter("GIF (*.gif)", "*.gif");
    public static final ExtensionFilter EXTFILTER_PNG = new ExtensionFilter("PNG (*.png)", "*.png");
    /**
     * Two patterns so that both the short and the long JPEG extension are accepted.
     */
    public static final ExtensionFilter EXTFILTER_JPEG = new ExtensionFilter("JPEG (*.jpg, *.jpeg)", "*.jpg", "*.jpeg");
    public static final ExtensionFilter EXTFILTER_BMP = new ExtensionFilter("Bitmap (*.bmp)", "*.bmp");
    public static final ExtensionFilter EXTFILTER_VIDEO = new ExtensionFilter("Video (*.mp4, *.avi)", "*.mp4", "*.avi");
    /**
     * Covers the two kinds of file MeshViewBuilder.buildFromPLYCSV reads, which it tells apart by
     * a first line of ply.
     */
    public static final ExtensionFilter EXTFILTER_PLY_CSV = new ExtensionFilter("Point cloud (*.ply, *.csv)", "*.ply", "*.csv");
    /**
     * Eight patterns covering project, KML, OBJ, video and point-cloud files; .agr, .dat, image
     * and the other survey formats are not among them.
     */
    public static final ExtensionFilter EXTFILTER_ALL_AGGREGATIONSUPPORTED = new ExtensionFilter("All supported files",
            "*.tml", "*.tmlu", "*.kml", "*.obj", "*.mp4", "*.avi", "*.ply", "*.csv");

    // candidate scale-bar lengths in map units, largest first
    public static final double[] SCALE_STEPS = {10000, 5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5, 2, 1, 0.5, 0.2, 0.1};

    /**
     * Private so that nothing can create an instance; only the static members are used.
     */
    private Constant() {
    }
}
